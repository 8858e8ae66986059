package utils

import app.model.BinderMember
import app.meet.SessionManager

/** Names and identifiers of the people of a binder. */
object MemberUtils {

    /** The name of a user given by id: the signed-in user's own name, else the id itself. */
    @JvmStatic
    fun getDisplayName(userId: String?): String {
        if (userId.isNullOrEmpty()) return ""
        val me = SessionManager.getInstance().getCurrentUser()
        val name = if (me != null && me.getUserId() == userId) me.getDisplayName() else null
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
