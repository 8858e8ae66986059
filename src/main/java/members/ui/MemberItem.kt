/*
 * Wraps a BinderMember for list display. Four flags and the preferred name are read lazily once
 * and then cached, while isMyself, isInternalUser, isClientUser and isGuestUser call the member on
 * every read.
 */
package members.ui

import app.model.BinderMember
import app.util.UserNameUtil

class MemberItem(private val member: BinderMember) {
    private val external: Boolean by lazy { member.isExternal }
    private val pending: Boolean by lazy { member.isPending }
    private val active: Boolean by lazy { member.isActive }
    private val self: Boolean by lazy { member.isDisabled }
    /**
     * Computed once by UserNameUtil.getPreferredName, so later changes to the member's name are
     * not reflected here.
     */
    private val displayName: String by lazy { UserNameUtil.getPreferredName(member) }

    fun getMember(): BinderMember {
        return member
    }

    fun getName(): String {
        return displayName
    }

    fun isActive(): Boolean {
        return active
    }

    fun isSelf(): Boolean {
        return self
    }

    fun isExternal(): Boolean {
        return external
    }

    fun isPending(): Boolean {
        return pending
    }

    fun isMyself(): Boolean = member.isMyself()

    fun isInternalUser(): Boolean = member.isInternalUser()

    fun isClientUser(): Boolean = member.isClientUser()

    fun isGuestUser(): Boolean = member.isGuest()

    /**
     * Java callers see this as displayNameOf; it returns the same cached value as getName.
     */
    @JvmName("displayNameOf")
    fun getDisplayName(): String = displayName
}
