package model

/** A person looked up in the org before being added to a conversation. */
class GroupUser(val userId: String, private val alreadyMember: Boolean) {
    /** The person is a member of the conversation already. */
    fun isAlreadyMember(): Boolean = alreadyMember
}
