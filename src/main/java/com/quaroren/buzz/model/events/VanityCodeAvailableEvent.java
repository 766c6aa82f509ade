package com.quaroren.buzz.model.events;

/**
 * Event for the availability of a vanity code
 */

public class VanityCodeAvailableEvent {
    /**
     * A boxed Boolean, so it may be null as well as true or false.
     */
    public final Boolean available;

    public VanityCodeAvailableEvent(Boolean available) {
        this.available = available;
    }
}
