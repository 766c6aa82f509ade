package com.quaroren.buzz.model.events;

/**
 * Immutable holder for one message string, set once at construction.
 */
public class MessageEvent {
	public final String message;

	public MessageEvent(String message) {
		this.message = message;
	}
}
