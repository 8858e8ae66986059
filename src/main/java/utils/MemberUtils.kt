package utils

import app.model.BinderMember

/** Names and identifiers of the people of a binder. */
object MemberUtils {

    /** The name of a user given by id (read from the user), else the id itself. */
    @JvmStatic
    fun getDisplayName(userId: String?): String {
        if (userId.isNullOrEmpty()) return ""
        val name = BinderMember(userId, null).getDisplayName()
        return if (name.isNullOrEmpty()) userId else name
    }

    /** What a member is invited by: their user id, else their email. */
    @JvmStatic
    fun getUserIdentifier(member: BinderMember?): String {
        if (member == null) return ""
        val id = member.getUserId()
        return if (!id.isNullOrEmpty()) id else member.getEmail() ?: ""
    }
}
