package com.quaroren.buzz.model.events;

/**
 * Event for setting a vanity
 */
public class SetVanityEvent {

}
