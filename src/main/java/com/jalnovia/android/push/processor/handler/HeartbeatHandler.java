/*
 * Runs on each heartbeat message (code 4). It first treats a last send time more than 60 later
 * than the last receive time as a read idle timeout and closes the connection. Otherwise it
 * records a heartbeat event and sends one, closing the connection if sending throws. Both closes
 * are recorded as HEARTBEAT_CLOSE.
 */
package com.jalnovia.android.push.processor.handler;

import android.os.Message;

import com.jalnovia.android.common.pipeline.MessageHandler;
import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.push.store.ConnectionEvents;
import com.jalnovia.android.push.connection.PushConnService;

/**
 * 心跳消息处理器
 * 
 */
public class HeartbeatHandler implements MessageHandler {
    @Override
    public void handle(MessageProcessor processContext, Message message) {
        // 如果最后发送时间比最后接收时间晚60以上, 视为读空闲超时, 本地执行关闭操作
        if (PushConnService.getInstance().getLastSendTime() > PushConnService.getInstance().getLastReceiveTime() + 60) {
            Logger.info("HeartbeatHandler", "Connection read idle timeout and close it now");
            ConnectionEvents.record(ConnectionEvents.HEARTBEAT_CLOSE);
            PushConnService.getInstance().closeConnection();
            // Returns so no heartbeat is attempted on the connection just closed.
            return;
        }

        // 尝试发送心跳消息, 如果失败则关闭连接
        try {
            // Recorded before sending, so a failed send is counted as both HEARTBEAT and
            // HEARTBEAT_CLOSE.
            ConnectionEvents.record(ConnectionEvents.HEARTBEAT);
            PushConnService.getInstance().sendHeartbeat();
            Logger.info("HeartbeatHandler", "Send heartbeat message success");
        } catch (Exception e) {
            Logger.info("HeartbeatHandler", "Send heartbeat message failed and close connection now, %s", e.getMessage());
            ConnectionEvents.record(ConnectionEvents.HEARTBEAT_CLOSE);
            PushConnService.getInstance().closeConnection();
        }
    }
}
