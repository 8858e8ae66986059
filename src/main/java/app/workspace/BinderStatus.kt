/*
 * Maps a UserBinder's meet state, RSVP value, ownership and schedule to an integer code. Ended
 * meets and rsvpStatus 20 are checked first, then a started meet, then the scheduled window
 * against the current clock.
 */
package app.workspace

import com.belrazo.binder.ui.meet.LiveMeetManager

import app.model.UserBinder

/**
 * Returns a numeric status code for the meet of [userBinder].
 */
fun resolveStatus(userBinder: UserBinder): Int {
    if (userBinder.isMeetEnded) {
        return 0
    }

    val rsvpStatus = userBinder.rsvpStatus
    if (rsvpStatus == 20) {
        return 0
    }

    // True only for a non-owner whose status is 10 and rsvpStatus is 0. It yields 1 both in a
    // started meet without the host and before the scheduled end.
    val joinable = !userBinder.isOwner &&
        (userBinder.status == 10 &&
            rsvpStatus == 0)

    if (userBinder.isMeetStarted) {
        if (LiveMeetManager.isCurrentMeet(userBinder.meetSessionKey)) {
            return 2
        } else if (userBinder.isHostJoined) {
            return 3
        } else if (joinable) {
            return 1
        } else {
            return 0
        }
    }

    val currentTime = System.currentTimeMillis()
    if (userBinder.scheduledEndTime < currentTime) {
        return 0
    }

    if (joinable) {
        return 1
    }

    return if (userBinder.scheduledStartTime > currentTime) {
        0
    } else if (userBinder.isOwner) {
        4
    } else {
        3
    }
}
