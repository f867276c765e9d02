package com.jalnovia.android.common.pipeline;

import android.os.Message;

import java.util.List;

/**
 * The filters that apply to one message, in registration order, followed by its handler.
 */
public class FilterChain {

    private final List<MessageFilter> filters;
    private final MessageHandler handler;
    private int next = 0;

    FilterChain(List<MessageFilter> filters, MessageHandler handler) {
        this.filters = filters;
        this.handler = handler;
    }

    /**
     * Passes the message to the next filter, or to the handler after the last one.
     */
    public void proceed(MessageProcessor messageProcessor, Message message) {
        if (next < filters.size()) {
            filters.get(next++).doFilter(this, messageProcessor, message);
        } else {
            handler.handle(messageProcessor, message);
        }
    }
}
