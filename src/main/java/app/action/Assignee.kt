package app.action

import app.model.User

/**
 * One assignee row of an action being set up: the step it fills (null for a new step) and the
 * user or role put there (null once the row is removed).
 */
class Assignee(var stepId: String? = null, var user: User? = null) {
    /** The flow step's sequence this row fills (empty for a row added on this screen). */
    var sequence: String? = null

    /** The user in this row, under the name the step builders use. */
    var assignee: User?
        get() = user
        set(value) {
            user = value
        }

    /** This row's user, under the name the form's step builder reads. */
    val id: User?
        get() = user

    override fun toString(): String = "Assignee(stepId=$stepId, user=${user?.userId})"
}
