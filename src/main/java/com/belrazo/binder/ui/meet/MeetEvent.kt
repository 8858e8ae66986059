/*
 * Holds an event type code and an optional payload, both fixed when the event is built.
 */
package com.belrazo.binder.ui.meet

class MeetEvent(
    type: Int,
    payload: Any?
) {
    val type: Int
    val payload: Any?

    companion object {}

    init {
        this.type = type
        this.payload = payload
    }
}
