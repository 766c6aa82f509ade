package com.quaroren.buzz.model.events;

/**
 * Data-free event that DbHelper posts after a conversation's unlock value is incremented or reset.
 */
public class UnlockEvent {
}
