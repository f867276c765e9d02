package com.jalnovia.android.common.pipeline;

import android.os.Message;

/**
 * Runs before the handler; a filter that does not call proceed on the chain drops the message.
 */
public interface MessageFilter {

    void doFilter(FilterChain chain, MessageProcessor messageProcessor, Message message);
}
