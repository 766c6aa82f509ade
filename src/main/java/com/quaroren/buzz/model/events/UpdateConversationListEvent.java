package com.quaroren.buzz.model.events;

import com.quaroren.buzz.model.Message;

/**
 * Wraps a Message that DbHelper posts after storing one not marked as received.
 */
public class UpdateConversationListEvent  {
    public final Message msg;

    public UpdateConversationListEvent(Message msg) {
        this.msg = msg;
    }
}
