package com.jalnovia.android.push.client.pipeline.handler;

import android.content.Context;
import android.os.Message;

import com.jalnovia.android.pipeline.PipelineContext;
import com.jalnovia.android.pipeline.PipelineHandler;
import com.jalnovia.android.push.client.ServiceBinder;
import com.jalnovia.android.support.Logger;

/**
 * Releases the push service binding held by ServiceBinder for this context. The message itself is
 * not read.
 */
public class ServiceUnbindHandler implements PipelineHandler {
	@Override
	public void handle(PipelineContext pipeline, Message msg) {
		Context context = pipeline.getContext();
		ServiceBinder.getInstance().unbind(context);
		Logger.i(
		        "UnbindServiceHandler",
		        "Disconnected push service connection");
	}
}
