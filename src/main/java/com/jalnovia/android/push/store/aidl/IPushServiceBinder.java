/*
 * Defines the cross-process call surface of the push service and its Binder plumbing. Stub is the
 * service-side base: onTransact checks the interface token, reads each call's arguments from the
 * Parcel in a fixed order, calls the abstract method and writes the reply. Proxy is the client
 * side: it writes the token and the same arguments in the same order, sends them synchronously
 * with transact and reads the reply back. asInterface hands callers the local Stub when the binder
 * lives in their own process and a Proxy otherwise, so both sides must agree on the descriptor,
 * the transaction codes and each argument order.
 */
package com.jalnovia.android.push.store.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method throws RemoteException because a Proxy call can fail in transport or carry an
 * exception reported by the service.
 */
public interface IPushServiceBinder extends IInterface {

	void register(String packageName, String appKey, String appSecret,
			String appVersion, String deviceId) throws RemoteException;

	void loginV2(String packageName, String appKey, String appSecret,
			String clientId, String appVersion, String deviceId, long syncTime)
			throws RemoteException;
	
	void login(String appKey, String clientId, String appSecret,
			long syncTime) throws RemoteException;
	
	void logout(String appKey, String clientId) throws RemoteException;
	
	boolean isConnected() throws RemoteException;
	
	double getVersion() throws RemoteException;
	
	Bundle getRuntimeInfo() throws RemoteException;

	public static abstract class Stub extends Binder implements IPushServiceBinder {

		/**
		 * Written as the interface token by Proxy and checked by enforceInterface in Stub; both
		 * processes must use the identical string or the call is rejected.
		 */
		private static final String DESCRIPTOR = "com.jalnovia.android.push.service.aidl.IPushServiceBinder";

		/**
		 * Codes are FIRST_CALL_TRANSACTION plus the method's index 0 to 6; they travel between
		 * processes, so renumbering one breaks calls from a peer still using the old number.
		 */
		static final int TRANSACTION_register = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_loginV2 = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_login = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_logout = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_isConnected = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_getVersion = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_getRuntimeInfo = (IBinder.FIRST_CALL_TRANSACTION + 6);

		/**
		 * Construct the stub at attach it to the interface.
		 */
		public Stub() {
			// attachInterface lets queryLocalInterface return this object to same-process callers
			// of asInterface.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the object itself when queryLocalInterface finds a local
		 * IPushServiceBinder so calls skip parceling, and otherwise a new Proxy wrapping the
		 * remote binder.
		 */
		public static IPushServiceBinder asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IPushServiceBinder))) {
				return ((IPushServiceBinder) iin);
			}
			return new IPushServiceBinder.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// The framework's descriptor query is answered without a token check.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_register: {
				// enforceInterface consumes the token Proxy wrote first, so the reads that follow
				// start at the first argument.
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				String _arg1;
				_arg1 = data.readString();
				String _arg2;
				_arg2 = data.readString();
				String _arg3;
				_arg3 = data.readString();
				String _arg4;
				_arg4 = data.readString();
				// register returns nothing, so the reply carries only the no-exception marker.
				this.register(_arg0, _arg1, _arg2, _arg3, _arg4);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_loginV2: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				String _arg1;
				_arg1 = data.readString();
				String _arg2;
				_arg2 = data.readString();
				String _arg3;
				_arg3 = data.readString();
				String _arg4;
				_arg4 = data.readString();
				String _arg5;
				_arg5 = data.readString();
				long _arg6;
				// The six strings are followed by one long; reading them in another order would
				// shift every value.
				_arg6 = data.readLong();
				this.loginV2(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_login: {
				data.enforceInterface(DESCRIPTOR);
				// login's order is appKey, clientId, appSecret, unlike register, and matches the
				// writes in Proxy.login.
				String _arg0;
				_arg0 = data.readString();
				String _arg1;
				_arg1 = data.readString();
				String _arg2;
				_arg2 = data.readString();
				long _arg3;
				_arg3 = data.readLong();
				this.login(_arg0, _arg1, _arg2, _arg3);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_logout: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				String _arg1;
				_arg1 = data.readString();
				this.logout(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isConnected: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isConnected();
				// The marker goes before the result because Proxy calls readException before
				// reading any value; the boolean travels as 1 or 0.
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_getVersion: {
				data.enforceInterface(DESCRIPTOR);
				double _result = this.getVersion();
				reply.writeNoException();
				reply.writeDouble(_result);
				return true;
			}
			case TRANSACTION_getRuntimeInfo: {
				data.enforceInterface(DESCRIPTOR);
				Bundle _result = this.getRuntimeInfo();
				reply.writeNoException();
				// A leading int of 1 or 0 tells Proxy whether a Bundle follows, so a null result
				// survives the trip; flag 1 is PARCELABLE_WRITE_RETURN_VALUE.
				if ((_result != null)) {
					reply.writeInt(1);
					_result.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client-side implementation that forwards each call through mRemote to the service's
		 * binder.
		 */
		private static class Proxy implements IPushServiceBinder {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void register(String packageName, String appKey, String appSecret, String appVersion, String deviceId) throws RemoteException {
				// Parcels come from the framework pool and are recycled in finally, even when
				// transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(Stub.DESCRIPTOR);
					_data.writeString(packageName);
					_data.writeString(appKey);
					_data.writeString(appSecret);
					_data.writeString(appVersion);
					_data.writeString(deviceId);
					// Flag 0 makes the call synchronous: transact blocks until the service has
					// replied.
					mRemote.transact(Stub.TRANSACTION_register, _data, _reply, 0);
					// readException rethrows, in this process, an exception the service reported
					// through the reply.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void loginV2(String packageName, String appKey, String appSecret, String clientId, String appVersion, String deviceId, long syncTime) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(Stub.DESCRIPTOR);
					_data.writeString(packageName);
					_data.writeString(appKey);
					_data.writeString(appSecret);
					_data.writeString(clientId);
					_data.writeString(appVersion);
					_data.writeString(deviceId);
					_data.writeLong(syncTime);
					mRemote.transact(Stub.TRANSACTION_loginV2, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void login(String appKey, String clientId, String appSecret, long syncTime) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(Stub.DESCRIPTOR);
					_data.writeString(appKey);
					_data.writeString(clientId);
					_data.writeString(appSecret);
					_data.writeLong(syncTime);
					mRemote.transact(Stub.TRANSACTION_login, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public void logout(String appKey, String clientId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(Stub.DESCRIPTOR);
					_data.writeString(appKey);
					_data.writeString(clientId);
					mRemote.transact(Stub.TRANSACTION_logout, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isConnected() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(Stub.DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isConnected, _data, _reply, 0);
					_reply.readException();
					// Any non-zero int reads as true, matching the 1 or 0 written by Stub.
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public double getVersion() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				double _result;
				try {
					_data.writeInterfaceToken(Stub.DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getVersion, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readDouble();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public Bundle getRuntimeInfo() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				Bundle _result;
				try {
					_data.writeInterfaceToken(Stub.DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getRuntimeInfo, _data, _reply, 0);
					_reply.readException();
					// A 0 flag means the service returned null; otherwise Bundle.CREATOR rebuilds
					// the Bundle from the rest of the reply.
					if ((0 != _reply.readInt())) {
						_result = Bundle.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

		}
	}
}
