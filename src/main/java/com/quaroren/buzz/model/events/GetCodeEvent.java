package com.quaroren.buzz.model.events;

/**
 * Empty event with no fields; an instance carries only its type.
 */
public class GetCodeEvent {

	public GetCodeEvent() {
	}
	
}
