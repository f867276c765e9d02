package com.jalnovia.android.common.pipeline;

import android.os.Message;

/**
 * Handles the messages of the types it was registered for.
 */
public interface MessageHandler {

    void handle(MessageProcessor messageProcessor, Message message);
}
