/*
 * Holds the single process-wide connection to the push service's AIDL binder. bind starts and
 * binds the service, then blocks, polling until the connection callback stores the interface or
 * the timeout runs out. Filters and handlers read that interface through getService. A disconnect
 * clears it, so isBound turns false and the next BindServiceFilter pass binds again.
 */
package com.jalnovia.android.push.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jalnovia.android.push.store.aidl.IPushServiceBinder;

public class ServiceBinder implements ServiceConnection {

	private static ServiceBinder instance = new ServiceBinder();

	/**
	 * The connection callbacks write this field while the polling loop in bind reads it; volatile
	 * lets the loop see the write.
	 */
	private volatile IPushServiceBinder service;

	public static ServiceBinder getInstance() {
		return instance;
	}

	public synchronized void unbind(Context context) {
		if (service != null) {
			context.unbindService(this);
			service = null;
		}
	}

	public synchronized boolean bind(Context context, Intent serviceIntent, int timeout) {
		// Dropping any old binding first means this object holds at most one connection.
		unbind(context);
		// Starting the service as well as binding it keeps it running after unbind.
		context.startService(serviceIntent);
		context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
		// Because of the pre-decrement, a timeout of 10 allows at most 9 one-second sleeps, and a
		// timeout of 1 or less does not wait at all.
		while (--timeout > 0 && service == null) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return service != null;
	}

	public boolean isBound() {
		return service != null;
	}

	public IPushServiceBinder getService() {
		return service;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		this.service = IPushServiceBinder.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}
}
