package app.model;

import android.text.TextUtils;
import app.core.AppContext;
import app.core.CapabilityState;
import app.meet.SessionManager;
import app.util.WorkflowUtil;

public class BinderMember extends User {

    public BinderMember() {
    }

    public BinderMember(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public boolean canManage() {
        return getBoolean("can_manage");
    }

    /** The member's own user; an invitee with no account yet is known by the entry's id. */
    public User getContact() {
        return new User(TextUtils.isEmpty(getUserId()) ? getId() : getUserId(), null);
    }

    /** The member's user id, which a chat keeps its members under. */
    public String getIdentifier() {
        return getUserId();
    }

    public long getJoinTime() {
        return getLong("join_time");
    }

    public long getJoinedTime() {
        return getLong("joined_time");
    }

    public long getLastAccessTime() {
        return getLong("last_access_time");
    }

    public long getLastReadTime() {
        return getLong("last_read_time");
    }

    /** The user works from what is stored on the device, without the service. */
    public boolean isOfflineMode() {
        return getBoolean("is_offline_mode");
    }

    /** Until when the user has seen their notifications (set when they mark them all read). */
    public long getNotificationReadTime() {
        return getLong("notification_read_time");
    }

    public String getMemberKey() {
        return getString("member_key");
    }

    public String getOrgId() {
        return getString("org_id");
    }

    /** The member's org (the signed-in user's own org is shared with the session). */
    public Group2 getGroup() {
        Group2 mine = SessionManager.getInstance().getGroup();
        return TextUtils.equals(mine.getBinderId(), getOrgId()) ? mine : new Group2(getOrgId());
    }

    public String getPhone() {
        return getPhoneNumber();
    }

    /** The service answers the role as a word; a plain member is role 10. */
    public int getRole() {
        return "member".equals(getValue("role")) ? 10 : getInt("role");
    }

    public int getRsvpStatus() {
        return getInt("rsvp_status");
    }

    public long getStartTime() {
        return getLong("start_time");
    }

    public int getState() {
        return getInt("state");
    }

    public int getStatus() {
        return getInt("status");
    }

    /** The team this entry stands for, or null for a person. */
    public Team getTeam() {
        String team = getString("team");
        return team == null || team.isEmpty() ? null : new Team(getBinderId(), team);
    }

    public String getTeamId() {
        return getString("team_id");
    }

    /** A member through a team (the team the entry came with). */
    /** The member's presence as last heard (see User.setPresence); 0 while unknown. */
    public int getPresence() {
        return (int) getLong("presence_status");
    }

    /** The user may share files in meets (their org's plan allows it). */
    public boolean isFileShareAllowed() {
        CapabilityState caps = AppContext.getInstance().getCapabilities();
        return caps != null && caps.isFileShareAllowed();
    }

    public boolean isScreenShareAllowed() {
        CapabilityState caps = AppContext.getInstance().getCapabilities();
        return caps != null && caps.isScreenShareAllowed();
    }

    public boolean isInTeam() {
        return !getTeamId().isEmpty();
    }

    public boolean isModerator() {
        return getBoolean("is_moderator");
    }

    public int getTeamMemberCount() {
        return getInt("team_member_count");
    }

    public String getTeamName() {
        return getString("team_name");
    }

    public int getType() {
        return getInt("type");
    }

    public long getUpdatedTime() {
        return getLong("updated_time");
    }

    public String getUser() {
        return getString("user");
    }

    public int getUserType() {
        return getInt("user_type");
    }

    public boolean isSuspended() {
        return getBoolean("is_suspended");
    }

    public boolean isActive() {
        return getBoolean("is_active");
    }

    public boolean isAdmin() {
        return getBoolean("is_admin");
    }

    // ---- the signed-in user's own settings (SessionManager.getMyself) ----
    public boolean canSeeInvitedMembers() {
        return !isClient() || getBoolean("can_see_invited_members");
    }

    public boolean hasBizInbox() {
        return getBoolean("has_biz_inbox");
    }

    public boolean isActionsDisabled() {
        return getBoolean("is_actions_disabled");
    }

    public boolean isPersonalAccount() {
        return getBoolean("is_personal_account");
    }

    public boolean isUploadAllowed() {
        return !getBoolean("is_upload_disabled");
    }

    public boolean isClient() {
        return getBoolean("is_client");
    }

    public boolean isContactMember() {
        return getBoolean("is_contact_member");
    }

    public boolean isCurrentUser() {
        return getBoolean("is_myself");
    }

    public boolean isDeactivated() {
        return getBoolean("is_deactivated");
    }

    public boolean isDeleted() {
        return getBoolean("is_deleted");
    }

    public boolean isDone() {
        return getBoolean("is_done");
    }

    public boolean isEditor() {
        return getBoolean("is_editor");
    }

    public boolean isEditorRole() {
        return getBoolean("is_editor_role");
    }

    public boolean isEmailInvitee() {
        return getBoolean("is_email_invitee");
    }

    public boolean isExternal() {
        return getBoolean("is_external");
    }

    public boolean isExternalMember() {
        return getBoolean("is_external_member");
    }

    public boolean isGroup() {
        return getBoolean("is_group");
    }

    public boolean isGroupEntry() {
        return getBoolean("is_group_entry");
    }

    public boolean isGuest() {
        return getBoolean("is_guest");
    }

    public boolean isHidden() {
        return getBoolean("is_hidden");
    }

    public boolean isHiddenMember() {
        return isHidden();
    }

    /** On the board through one of its teams rather than invited by name. */
    public boolean isTeamBoardMember() {
        return !isTeam() && !getTeamId().isEmpty();
    }

    public String getPhoneNum() {
        return getPhoneNumber();
    }

    public boolean isHost() {
        return getBoolean("is_host");
    }

    public boolean isInvited() {
        return getBoolean("is_invited");
    }

    public boolean isJoined() {
        return getBoolean("is_joined");
    }

    public boolean isMuted() {
        return getBoolean("is_muted");
    }

    public boolean isMyself() {
        return getBoolean("is_myself");
    }

    public boolean isOnline() {
        return getBoolean("is_online");
    }

    /** An org user, not a client (user type 100). */
    public boolean isInternalUser() {
        return getUserTypeCode() != 100;
    }

    public boolean isOwner() {
        return getBoolean("is_owner");
    }

    public boolean isOwnerRole() {
        return getBoolean("is_owner_role");
    }

    /** A request to join: 10 waiting, 20 let in, 30 declined. */
    public int getMemberStatus() {
        return getInt("requesting_user_status");
    }

    /** Invited and not joined yet. */
    public boolean isPendingInvite() {
        return isPending();
    }

    /** The member has a step of the conversation's flow waiting on them. */
    public boolean isAssigned() {
        Room room = getBinder();
        Workflow workflow = room == null ? null : room.getWorkflow();
        return workflow != null && WorkflowUtil.collectUserIds(workflow).contains(getUserId());
    }

    public void setPresenceStatus(int status) {
        setPresence(status);
    }

    public boolean isPending() {
        return getBoolean("is_pending");
    }

    public boolean isPendingMember() {
        return getBoolean("is_pending_member");
    }

    public boolean isPlaceholder() {
        return getBoolean("is_placeholder");
    }

    public boolean isPrimary() {
        return getBoolean("is_primary");
    }

    public boolean isRemovable() {
        return getBoolean("is_removable");
    }

    public boolean isRemoved() {
        return getBoolean("is_removed");
    }

    public boolean isRestricted() {
        return getBoolean("is_restricted");
    }

    /** The conversation the member belongs to. */
    public Room getBinder() {
        return new Room(getBinderId());
    }

    /** The entry is one of the board's teams (its team is getTeam()). */
    public boolean isTeamMember() {
        return isTeam();
    }

    /** The entry stands for another conversation (no person's profile behind it). */
    public boolean isConversation() {
        return getBoolean("is_conversation");
    }

    /** The entry stands for a relation (client/agent link), not a person's profile. */
    public boolean isRelation() {
        return getBoolean("is_relation");
    }

    public boolean isTeam() {
        return getBoolean("is_team");
    }

    public boolean isUserMember() {
        return getBoolean("is_user_member");
    }

    public boolean isVisible() {
        return getBoolean("is_visible");
    }

    public boolean isSmsInviteEnabled() {
        return AppContext.getInstance().getSettings().isSmsEnabled();
    }

    public boolean isEmailInviteEnabled() {
        return AppContext.getInstance().getSettings().isEmailEnabled();
    }

    /** The kind of account (the service's numbers: 200 and 300 are the client kinds). */
    public int getAccountType() {
        return (int) getLong("account_type");
    }

    public String getUserName() {
        return getDisplayName();
    }

    public boolean isOnlineMember() {
        return isOnline();
    }

    /** A member whose account is suspended or deactivated. */
    public boolean isInactive() {
        return isSuspended() || isDeactivated();
    }

    /** A member who came in with a team (group) rather than alone. */
    public boolean isGroupMember() {
        return isGroup() || isTeamBoardMember();
    }

    /** A member whose account belongs to no org. */
    public boolean isPersonal() {
        return TextUtils.isEmpty(getOrgId());
    }

    public String getMemberId() {
        return getUserId();
    }

    /** For a team entry: how many people the team has. */
    public int getMemberCount() {
        return getTeamMemberCount();
    }

    /** An invitation whose time ran out before it was taken. */
    public boolean isExpired() {
        return getBoolean("is_expired");
    }

    // An attendee of a meet, as the meet editor reads it.
    /** Signed in without an account (joined a meet by its link). */
    public boolean isAnonymous() {
        return getBoolean("is_anonymous");
    }

    public boolean isVideoOn() {
        return getBoolean("is_video_on");
    }

    /** How the attendee takes part: 0 by phone or audio only. */
    public int attendeeType() {
        return (int) getLong("attendee_type");
    }

    /** How the attendee was invited or joined (10: by phone). */
    public int joinType() {
        return (int) getLong("join_type");
    }
}
