/*
 * Answers member permission questions: whether a member can be managed, assigned, started on a
 * workflow or removed, whether a member is owned, and whether a binder carries the suspended tag.
 * Each public @JvmStatic method delegates to one private rule. The rules combine the caller's and
 * member's flags with the binder type and with global state read on every call: app features,
 * feature config and flags, the session's restricted user ids, and the binder's tags. Nothing is
 * cached, so results change with those sources.
 */
package members.ui

import app.model.BinderMember
import app.model.Room
import app.config.FeatureConfig
import app.config.FeatureFlags2
import app.meet.BinderInteractorImpl
import app.meet.SessionManager
import app.core.AppContext
import app.config.FeatureFlags
import app.util.BinderActionUtil
import app.util.BinderUtil

object MemberPermissions {
    @JvmStatic
    fun isOwnerOfMember(member: BinderMember, binder: Room): Boolean =
        isOwnerAndMemberInBinder(member, binder)

    @JvmStatic
    fun canManageMember(
        me: BinderMember,
        member: BinderMember,
        binder: Room,
        isViewerOrGuest: Boolean
    ): Boolean =
        canManageMemberInBinder(me, member, binder, isViewerOrGuest)

    @JvmStatic
    fun canAssignMember(
        me: BinderMember,
        member: BinderMember,
        isWorkflow: Boolean,
        isProject: Boolean
    ): Boolean =
        canAssignMemberInternal(
            me,
            member,
            isWorkflow,
            isProject
        )

    @JvmStatic
    fun canStartWorkflow(
        me: BinderMember,
        member: BinderMember,
        isInactive: Boolean,
        isWorkflow: Boolean,
        isProject: Boolean
    ): Boolean =
        canStartWorkflowForMember(
            me,
            member,
            isInactive,
            isWorkflow,
            isProject
        )

    @JvmStatic
    fun canBeRemoved(member: BinderMember): Boolean = isRemovableMember(member)

    @JvmStatic
    fun hasSuspendedTag(binder: Room): Boolean = hasSocialSuspendedTag(binder)

    /**
     * True only when all three hold: the binder is a personal channel, the binder owner passes the
     * reassign check for this member, and the member's user is involved in the binder.
     */
    private fun isOwnerAndMemberInBinder(member: BinderMember, binder: Room): Boolean =
        BinderUtil.isPersonalChannel(binder) &&
            BinderActionUtil.canReassignAction(binder.owner, null, member, true) &&
            BinderActionUtil.isUserInvolved(binder, member.userId)

    private fun canManageMemberInBinder(
        me: BinderMember,
        member: BinderMember,
        binder: Room,
        isViewerOrGuest: Boolean
    ): Boolean {
        // Everything is denied while the meet feature is off. The !! requires both features and
        // the flag to be non-null.
        if (!AppContext.get().features?.isMeetEnabled!!) {
            return false
        }
        val isMemberManageable =
            (me.isAdmin || me.isStandardUser || me.isGuest) &&
                !member.isAdmin &&
                !member.isRestricted &&
                !member.isDisabled
        // Branches are tried in order and the first matching binder type decides. For example, an
        // admin managing a standard member in a relation binder gets true only when
        // isViewerOrGuest is true.
        return isMemberManageable && when {
            binder.isInbox -> member.isStandardUser && !isInRestrictedList(me, member)
            binder.isRelation || BinderUtil.isMultiPartyChannel(binder) ->
                me.isAdmin && isViewerOrGuest
            // Conversation binders never allow managing members.
            binder.isConversation -> false
            binder.isUserType ->
                me.isStandardUser && !isInRestrictedList(me, member)
            // In plain channels an admin always passes, whatever the restricted list says; a
            // standard user passes only for members outside it.
            BinderUtil.isPlainChannel(binder) ->
                me.isAdmin || (me.isStandardUser && !isInRestrictedList(me, member))
            else -> me.isStandardUser && !isInRestrictedList(me, member) && member.isStandardUser
        }
    }

    private fun canAssignMemberInternal(
        me: BinderMember,
        member: BinderMember,
        isWorkflow: Boolean,
        isProject: Boolean
    ): Boolean {
        // Example: an admin, with isWorkflow true, and an enabled, active, unrestricted, internal
        // member gives true; the same call with isWorkflow and isProject both false gives false.
        val isEligibleContext = isWorkflow || isProject
        val isMemberValid = !member.isDisabled &&
            !member.isInactive &&
            !member.isRestricted &&
            !member.isExternal
        return isEligibleContext && me.isAdmin && isMemberValid
    }

    private fun canStartWorkflowForMember(
        me: BinderMember,
        member: BinderMember,
        isInactive: Boolean,
        isWorkflow: Boolean,
        isProject: Boolean
    ): Boolean {
        val isEligibleContext = isWorkflow || isProject
        // The caller must be both admin and standard user at once.
        val isClientAuthorized = me.isAdmin && me.isStandardUser
        val isMemberStartable = member.isStandardUser &&
            !member.isDisabled &&
            !member.isInactive &&
            !member.isRestricted &&
            !member.isGroupMember &&
            !member.isExternal
        // The feature switch is checked first, so with it off no other condition is evaluated.
        return FeatureConfig.isStartWorkflowEnabled() &&
            !isInactive &&
            isEligibleContext &&
            isClientAuthorized &&
            isMemberStartable
    }

    /**
     * Group members are always removable, even with the removal flag off. Other members need the
     * flag on and must be enabled, active, unrestricted and internal.
     */
    private fun isRemovableMember(member: BinderMember): Boolean = when {
        member.isGroupMember -> true
        FeatureFlags.get().isEnabled(FeatureFlags2.MEMBER_REMOVAL) -> !member.isDisabled &&
            !member.isInactive &&
            !member.isRestricted &&
            !member.isExternal
        else -> false
    }

    /**
     * Only applies when the caller is personal and the member is a group member; then the member's
     * id is looked up in the session's restricted ids.
     */
    private fun isInRestrictedList(me: BinderMember, member: BinderMember): Boolean =
        me.isPersonal &&
            member.isGroupMember &&
            SessionManager.get().session.restrictedUserIds.contains(member.memberId)

    private fun hasSocialSuspendedTag(binder: Room): Boolean {
        // Binders without a channel type return false without fetching any tags.
        if (!BinderUtil.hasChannelType(binder)) {
            return false
        }
        // Needs a tag whose key matches exactly and whose value is the string "1"; any other value
        // counts as not suspended.
        return BinderInteractorImpl(binder).retrieveTags().any { keyValue ->
            keyValue.key == "API_BELRAZO_SOCIAL_SUSPENDED" && keyValue.value == "1"
        }
    }
}
