package interactor

import app.meet.PresenceApi

/** The presence side of the core client as the member list reads it. */
interface PresenceInteractor {
    /** One user's presence: the user's id and the status value (100 available ... 400 away). */
    class Presence(val userId: String?, val status: Int) {
        companion object {
            @JvmStatic
            fun of(status: PresenceApi.PresenceStatus) = Presence(status.userId, status.status)
        }
    }
}
