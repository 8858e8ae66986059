package com.belrazo.meetsdk;

/**
 * A component of the meet SDK that a view of the meet screen is bound to (the pages controller is
 * one); listeners are told which component an event came from.
 */
public interface MeetComponent {
}
