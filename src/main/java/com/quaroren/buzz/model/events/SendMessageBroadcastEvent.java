package com.quaroren.buzz.model.events;

import com.quaroren.buzz.model.Message;

/**
 * Wraps a received Message; DbHelper posts it after storing, and GCM_Base notifies when nothing
 * handles it.
 */
public class SendMessageBroadcastEvent {
    public final Message msg;

    public SendMessageBroadcastEvent(Message msg) {
        this.msg = msg;
    }

}
