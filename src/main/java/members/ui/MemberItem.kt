package members.ui

import app.model.BinderMember
import app.util.UserNameUtil

/**
 * Each value is read from the member once on first access and cached. Later reads return that
 * first value.
 */
class MemberItem(private val member: BinderMember) {
    private val isExternal: Boolean by lazy { member.isExternal }
    private val isPending: Boolean by lazy { member.isPending }
    private val isActive: Boolean by lazy { member.isActive }
    private val isSelf: Boolean by lazy { member.isDisabled }
    private val displayName: String by lazy { UserNameUtil.getPreferredName(member) }

    fun getMember(): BinderMember {
        return member
    }

    fun getName(): String {
        return displayName
    }

    fun isActive(): Boolean {
        return isActive
    }

    fun isSelf(): Boolean {
        return isSelf
    }

    fun isExternal(): Boolean {
        return isExternal
    }

    fun isPending(): Boolean {
        return isPending
    }
}
