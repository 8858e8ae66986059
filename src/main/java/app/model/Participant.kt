package app.model

/**
 * Someone who takes part in a workflow: a user, or a role standing for whoever fills it.
 */
interface Participant {
    fun getDisplayName(): String

    val userId: String

    /** Whether this is the signed-in user (a role never is). */
    val isMyself: Boolean
        get() = false

    /** Whether this is a service account of the org. */
    val isServiceAccount: Boolean
        get() = false

    /** The profile fetched for the participant, when there is one. */
    var profile: UserProfile?
}
