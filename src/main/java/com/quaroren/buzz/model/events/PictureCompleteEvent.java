package com.quaroren.buzz.model.events;

/**
 * Empty class with no fields; an instance carries only its type.
 */
public class PictureCompleteEvent {
}
