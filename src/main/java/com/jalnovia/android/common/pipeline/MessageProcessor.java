/*
 * Runs messages on a dedicated HandlerThread, passing each through per-type filters and then a
 * per-type handler. start creates the thread and a Handler on its looper. The send methods copy
 * that Handler under the lock and queue a Message, which the looper hands to process. Messages
 * sent before start or after stop are logged and dropped.
 */
package com.jalnovia.android.common.pipeline;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.SparseArray;

import com.jalnovia.android.support.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A named processor with its own looper thread. Each message passes the filters registered for
 * its type (filters registered with no type apply to every message), in registration order, then
 * the handler registered for its type.
 */
public class MessageProcessor {

    private final String name;
    private final Context context;
    /**
     * One handler per type; registering a type again replaces the earlier handler.
     */
    private final SparseArray<MessageHandler> handlers = new SparseArray<>();
    private final List<MessageFilter> filters = new ArrayList<>();
    /**
     * Parallel to filters: entry i holds filter i's types, and an empty array means that filter
     * applies to every type.
     */
    private final List<int[]> filterTypes = new ArrayList<>();
    private HandlerThread thread;
    private Handler handler;

    public MessageProcessor(String name, Context context) {
        this.name = name;
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addHandler(MessageHandler messageHandler, int... types) {
        for (int type : types) {
            handlers.put(type, messageHandler);
        }
    }

    public void addFilter(MessageFilter filter, int... types) {
        filters.add(filter);
        filterTypes.add(types);
    }

    /**
     * Calling start while running does nothing; after stop it creates a new thread.
     */
    public synchronized void start() {
        if (thread == null) {
            thread = new HandlerThread(name);
            thread.start();
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message message) {
                    process(message);
                }
            };
        }
    }

    /**
     * Messages already queued are still processed; later ones are dropped.
     */
    public synchronized void stop() {
        // Clearing handler makes later sends log a warning and drop the message.
        if (thread != null) {
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }

    public void shutdown() {
        stop();
    }

    public void sendMessage(int what) {
        sendMessageWithCallback(what, null, null);
    }

    public void sendMessage(int what, Bundle data) {
        sendMessageWithCallback(what, null, data);
    }

    public void sendMessageWithParams(int what, Bundle params) {
        sendMessageWithCallback(what, null, params);
    }

    /**
     * The callback travels as the message's obj.
     */
    public void sendMessageWithCallback(int what, Object callback, Bundle data) {
        // Reading the handler under the lock and then using the local copy keeps a concurrent stop
        // from nulling it between the check and the send.
        Handler target;
        synchronized (this) {
            target = handler;
        }
        if (target == null) {
            Logger.warn(name, "Processor not running, message dropped (what=%d)", what);
            return;
        }
        Message message = target.obtainMessage(what, callback);
        if (data != null) {
            message.setData(data);
        }
        target.sendMessage(message);
    }

    private void process(Message message) {
        MessageHandler messageHandler = handlers.get(message.what);
        // A message of an unhandled type is dropped before any filter runs.
        if (messageHandler == null) {
            Logger.warn(name, "No handler for message (what=%d)", message.what);
            return;
        }
        List<MessageFilter> chain = new ArrayList<>();
        for (int i = 0; i < filters.size(); i++) {
            int[] types = filterTypes.get(i);
            // Example: types {3, 7} apply to a message with what 7, and an empty array applies to
            // all.
            boolean applies = types.length == 0;
            for (int type : types) {
                applies |= type == message.what;
            }
            if (applies) {
                chain.add(filters.get(i));
            }
        }
        // Catching Throwable keeps a failing filter or handler from ending the looper thread; the
        // error is only logged.
        try {
            // Each message gets a fresh chain, since FilterChain keeps its position in the filter
            // list.
            new FilterChain(chain, messageHandler).proceed(this, message);
        } catch (Throwable t) {
            Logger.error(name, t, "Message processing failed (what=%d)", message.what);
        }
    }
}
