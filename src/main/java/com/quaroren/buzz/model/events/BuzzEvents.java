/*
 * Adds nothing to BuzzBaseEvent; the message string passes straight to the base class.
 */
package com.quaroren.buzz.model.events;

public class BuzzEvents extends BuzzBaseEvent {
	public BuzzEvents(String message) {
		super(message);
	}
}
