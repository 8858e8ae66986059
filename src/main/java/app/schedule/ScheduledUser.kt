package app.schedule

import app.model.UserBinder

/** A person and the meets they take part in within a time window (their busy times). */
class ScheduledUser(val userId: String, val meets: List<UserBinder>) {
    val isAvailable: Boolean
        get() = meets.isEmpty()
}
