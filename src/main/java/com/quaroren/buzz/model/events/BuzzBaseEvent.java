package com.quaroren.buzz.model.events;

/*
 * Base event carrying a message string.
 */
public class BuzzBaseEvent {
	public final String message;

	/**
	 * The message is stored as given; null is accepted and kept.
	 */
	public BuzzBaseEvent(String message) {
		this.message = message;
	}
}
