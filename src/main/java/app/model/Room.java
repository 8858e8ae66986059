package app.model;

import android.text.TextUtils;

import app.core.ChannelManager;
import app.core.ClientFactory;
import app.meet.SessionManager;

import app.util.CollectionUtils;

import app.callback.LoadCallback;

import app.api.ApiClient;

import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Room reads its properties by key through the inherited getters. The fields below cache wrapper
 * objects only, so repeated getter calls return the same instance while the stored id is
 * unchanged.
 */
public class Room extends Item {

    // UserBoard related
    private UserBinder userBoard;

    // last_feed reference
    private Feed lastFeed;

    // users related
    private Map<String, BinderMember> usersCache = new HashMap<>();

    // owner reference
    private BinderMember owner;

    // self member reference
    private BinderMember selfMember;

    // selfBoardUser reference
    private BinderMember selfBoardUser;

    // workflows reference
    private Map<String, Workflow> workflowsCache = new HashMap<>();

    public Room() {

    }

    public Room(String name) {
        super(name);
    }

    /** Points the room at the board of that id. */
    public void setRoom(String boardId) {
        setBinderId(boardId);
    }

    /** A room is a board: without an item id of its own, its id is the board's. */
    @Override
    public String getId() {
        String id = super.getId();
        return id == null || id.isEmpty() ? getObjectId() : id;
    }

    /** A room not yet pointed at a board takes the id as its board's (see getId). */
    @Override
    public void setId(String id) {
        if (TextUtils.isEmpty(getObjectId()) && TextUtils.isEmpty(super.getId())) {
            setObjectId(id);
        } else {
            super.setId(id);
        }
    }

    /** Points this room at the board with that id. */
    public void setBinder(String binderId) {
        setBinderId(binderId);
    }

    public boolean isAlwaysFalse() {
        return false;
    }

    public String getBoardId() {
        return super.getString("id");
    }

    public String getName() {
        return super.getString("name");
    }

    /** The domain of the org the conversation belongs to. */
    public String getOrgDomain() {
        return super.getString("org_domain");
    }

    public boolean isLocal() {
        return super.getBoolean("is_local");
    }

    /** A board kept on this device until it is synced (see board.LocalBoardManager). */
    public boolean isLocalBoard() {
        return isLocal();
    }

    /** The kind of conversation: 0 plain, 40 service request, 50 live chat ... */
    public long getCategory() {
        return getLong("category");
    }

    public boolean isServiceBinder() {
        return super.getBoolean("is_service_request");
    }

    public boolean isChatBinder() {
        return isLiveChat() || isTeamChat() || super.getBoolean("is_conversation");
    }

    public boolean isDebugBinder() {
        return super.getBoolean("is_debug");
    }

    public boolean isArchived() {
        return super.getBoolean("is_archived");
    }

    public boolean isRestricted() {
        return super.getBoolean("is_restricted");
    }

    /** Kept open while the owner's social connection is suspended. */
    public boolean isSocialExempt() {
        return super.getBoolean("is_social_exempt");
    }

    public int getPendingCount() {
        return (int) getLong("pending_feed_count") + getPendingDelegateFeedCount();
    }

    public String getOrgId() {
        return super.getString("org_id");
    }

    /** The members from outside the org. */
    public List<BinderMember> getClients() {
        List<BinderMember> clients = new ArrayList<>();
        for (BinderMember m : getMemberList()) {
            if (m.isClient()) clients.add(m);
        }
        return clients;
    }

    public boolean isInbox() {
        return super.getBoolean("is_inbox");
    }

    public boolean isTransaction() {
        return super.getBoolean("is_transaction");
    }

    public boolean isAnonymousBoard() {
        return super.getBoolean("is_anonymous_board");
    }

    public boolean isLocked() {
        return super.getBoolean("is_locked");
    }

    public boolean isWorkspace() {
        UserBinder userBinder = getUserBinder();
        return userBinder != null && userBinder.isWorkspace();
    }

    /** The board type (a live-chat conversation's service type; 0 for a plain one). */
    public long getBinderType() {
        return super.getLong("board_type");
    }

    /** The host may lock the meet while it runs (a personal room stays open). */
    public boolean canLockMeet() {
        return super.getBoolean("is_meet_in_progress") && !isPersonalRoom();
    }

    /** Recording is turned off for this meet. */
    public boolean isRecordingRestricted() {
        return super.getBoolean("recording_restricted");
    }

    public boolean isPrivate() {
        return super.getBoolean("is_private");
    }

    /** The board's meet runs, so its host may act on the people in it. */
    public boolean isMeetAllowed() {
        return super.getBoolean("is_meet_in_progress");
    }

    public boolean isOwnerDelegateEnabled() {
        return super.getBoolean("is_owner_delegate_enabled");
    }

    public boolean isPersonalRoom() {
        return super.getBoolean("is_personal_room");
    }

    public int getAccessType() {
        return super.getInt("access_type");
    }

    /** When the board's first session started (ms); 0 when none has. */
    public long getOriginalSessionKey() {
        return super.getLong("original_session_key");
    }

    public boolean isLiveChat() {
        return super.getBoolean("is_live_chat");
    }

    public List<BinderMember> getMemberList() {
        return getUsers(false);
    }

    /** Members with those that left, for callers that still show former members. */
    public List<BinderMember> getLegacyMemberList() {
        List<BinderMember> list = getUsers(false);
        list.addAll(getDeletedUsers());
        return list;
    }

    public List<BinderMember> getActiveMembers() {
        List<BinderMember> list = new ArrayList<>();
        for (BinderMember m : getUsers(false)) {
            if (m.isActive()) list.add(m);
        }
        return list;
    }

    /** Whether the signed-in user is an owner or editor of the board. */
    public boolean canManageMembers() {
        String me = ClientFactory.getApiClient().getUserId();
        for (BinderMember m : getPrivilegedMembers()) {
            if (me != null && me.equals(m.getUserId())) return true;
        }
        return false;
    }

    /** Owners and editors of the board. */
    public List<BinderMember> getPrivilegedMembers() {
        List<BinderMember> list = new ArrayList<>();
        for (BinderMember m : getUsers(false)) {
            if (m.isOwner() || m.isEditor()) list.add(m);
        }
        return list;
    }

    public boolean isDefault() {
        return super.getBoolean("is_default");
    }

    public boolean isConversation() {
        return super.getBoolean("isconversation");
    }

    /** The signed-in user as a member of this room. */
    public BinderMember getCurrentUser() {
        return new BinderMember(getBinderId(), SessionManager.getInstance().getCurrentUser().getUserId());
    }

    public boolean isTemp() {
        return super.getBoolean("istemp");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    public String getClientUuid() {
        return super.getString("client_uuid");
    }

    /** Shown under the title on the settings screen: the description. */
    public String getSubtitle() {
        return getDescription();
    }

    public String getDescription() {
        return super.getString("description");
    }

    /** The owner's user id, or null without an owner. */
    public String getOwnerId() {
        BinderMember member = getOwner();
        return member != null ? member.getUserId() : null;
    }

    // Without an owner id, the most recently joined transaction user is returned
    public BinderMember getOwner() {
        // The cached owner is rebuilt only when the stored id differs from its id, so callers keep
        // one instance across calls.
        String value = super.getString("owner");
        if (!TextUtils.isEmpty(value)) {
            if (owner == null || !Objects.equals(owner.getId(), value)) {
                owner = new BinderMember();
                owner.setId(value);
                owner.setSessionKey(sessionKey);
                // the owner is one of this board's members, as getUsers builds them
                owner.setObjectId(getSessionKey());
            }
        } else {
            // The fallback uses joined deleted_users entries that are not in users. They are
            // sorted newest join first, so index 0 is the latest joiner. This result is not stored
            // in owner.
            List<BinderMember> list = getTransactionUsers();
            if (!list.isEmpty()) {
                Collections.sort(list, (u1, u2) -> Long.compare(u2.getJoinedTime(), u1.getJoinedTime()));
                return list.get(0);
            } else {
                // With neither an owner id nor any transaction user, an empty member with no id is
                // cached and returned, so this method never returns null.
                owner = new BinderMember();
            }
        }

        return owner;
    }

    public int getRole() {
        BinderMember me = getSelfMember();
        return me == null ? 0 : me.getInt("access_type");
    }

    public List<BinderMember> getMembers(boolean excludeOwner) {
        return getUsers(excludeOwner);
    }

    /** A team's own conversation. */
    public boolean isTeamBinder() {
        return isTeamChat();
    }

    public boolean isTeamChat() {
        return super.getBoolean("is_team_chat");
    }

    public boolean hasCustomIcon() {
        return !getIcon().isEmpty();
    }

    public String getIcon() {
        return super.getString("icon");
    }

    /** Downloads the board's cover; callback gets its local path. */
    public void download(DownloadCallback callback) {
        download("cover", callback);
    }

    /** A service request's title: the board's name. */
    public String getTitle() {
        return getName();
    }

    public boolean isFlagged() {
        return super.getBoolean("is_flagged");
    }

    /** A one-to-one conversation with a client (user type 100), whom the member list's users leave out. */
    public boolean isDirectMessage() {
        BinderMember peer = ChannelManager.getPeerMember(this);
        return peer != null && peer.isRestrictedUser();
    }

    public List<BinderMember> getAllMembers() {
        return getAllUsers();
    }

    /** The signed-in user's member entry. */
    public BinderMember getCurrentMember() {
        return getSelfMember();
    }

    /** The board's workflow (its latest), or null. */
    public Workflow getWorkflow() {
        return getLastWorkflow();
    }

    public UserBinder getUserBinder() {
        return getUserBoard();
    }

    public String getWorkspaceId() {
        return getString("workspace_id");
    }

    /**
     * Returns the last id in the stored workflows order, or null when there are none.
     */
    public Workflow getLastWorkflow() {
        List<Workflow> list = getWorkflows();
        if (!list.isEmpty()) {
            return list.get(list.size() - 1);
        }
        return null;
    }

    /**
     * A new participant object is built on every call; unlike users and workflows, nothing is
     * cached here.
     */
    public List<SessionParticipant> getRosters() {
        ArrayList<String> array = this.getList("rosters");
        if (CollectionUtils.isEmpty(array)) {
            return new ArrayList<>();
        } else {
            List<SessionParticipant> users = new ArrayList<>(array.size());
            for (String id : array) {
                users.add(new SessionParticipant(this.apiClient, this.sessionKey, id));
            }

            return users;
        }
    }

    public UserBinder getUserBoard() {
        String userBoardId = super.getString("user_board");
        if (!TextUtils.isEmpty(userBoardId)) {
            if (userBoard == null || !Objects.equals(userBoard.getId(), userBoardId)) {
                userBoard = new UserBinder();
                userBoard.setId(userBoardId);
                // The user board takes the client's session key, while the other wrappers here
                // take this room's sessionKey.
                userBoard.setSessionKey(apiClient.getSessionKey());
            }
        } else {
            // A missing user_board id gives a new empty board on each call rather than null.
            userBoard = new UserBinder();
        }
        return userBoard;
    }

    public List<BinderMember> getTeams() {
        ArrayList<String> array = getList("teams");
        if (CollectionUtils.isEmpty(array)) {
            return new ArrayList<>();
        }

        List<BinderMember> teams = new ArrayList<>(array.size());
        for (String id : array) {
            teams.add(new BinderMember(sessionKey, id));
        }
        return teams;
    }

    /**
     * Builds members from deleted_users, skipping ids still present in users. With exclude true a
     * repeated id is kept once; with false duplicates stay. Both contains checks depend on
     * BinderMember equality.
     */
    public List<BinderMember> getDeletedMembers() {
        return collectDeletedUsers(true);
    }

    private List<BinderMember> collectDeletedUsers(boolean exclude) {
        List<BinderMember> deletedUsers = new ArrayList<>();
        ArrayList<String> array = getList("deleted_users");
        if (!CollectionUtils.isEmpty(array)) {
            List<BinderMember> allUsers = getAllUsers();

            // Reverses the fetched list in place, so iteration runs from the last stored entry to
            // the first.
            Collections.reverse(array);

            for (String userId : array) {
                BinderMember user = new BinderMember(getSessionKey(), userId);

                if (!allUsers.contains(user) && (!exclude || !deletedUsers.contains(user))) {
                    deletedUsers.add(user);
                }
            }
        }
        return deletedUsers;
    }

    public List<BinderMember> getDeletedUsers() {
        return collectDeletedUsers(true);
    }

    /**
     * Unlike collectDeletedUsers, this keeps stored order, keeps duplicates and does not skip ids
     * still in users; only joined members pass.
     */
    public List<BinderMember> getDeletedTransactionUsers() {
        List<BinderMember> deletedUsers = new ArrayList<>();
        ArrayList<String> array = getList("deleted_users");
        if (!CollectionUtils.isEmpty(array)) {
            for (String userId : array) {
                BinderMember user = new BinderMember(getSessionKey(), userId);
                if (user.isJoined()) {
                    deletedUsers.add(user);
                }
            }
        }
        return deletedUsers;
    }

    public List<UserBinder> getSessions() {
        ArrayList<String> array = super.getList("sessions");
        if (CollectionUtils.isEmpty(array)) {
            return new ArrayList<>();
        } else {
            // Session wrappers take the current session's key from SessionManager, not this room's
            // key. A current session must exist whenever the list is non-empty.
            String session = SessionManager.getInstance().getCurrentSession().getSessionKey();
            List<UserBinder> sessions = new ArrayList<>(array.size());
            for (String id : array) {
                sessions.add(new UserBinder(session, id));
            }
            return sessions;
        }
    }

    /**
     * Because getTags fills its list from a callback, this loop sees only tags that have arrived
     * by the time it runs; with none it returns "none".
     */
    public String getVendorRecordingType() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue kv : tags) {
                if (kv != null && "vendor_recording_type".equals(kv.getKey())) {
                    return kv.getValue();
                }
            }
        }
        return "none";
    }

    public boolean isSdkHideRecordingCtrl() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue kv : tags) {
                // Only the exact value "1" enables the flag, and a matching tag must carry a
                // non-null value.
                if (kv != null && "API_sdk_hide_recording_ctrl".equals(kv.getKey()) && kv.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isSubscription() {
        return getBoolean("is_subscription");
    }

    public boolean isContentLibrary() {
        return getBoolean("is_content_library");
    }

    public boolean isRelation() {
        return getBoolean("is_relation");
    }

    public boolean isInactive() {
        return getBoolean("is_inactive");
    }

    public long getInactiveTime() {
        return getLong("inactive_time");
    }

    public boolean isSr() {
        return getBoolean("is_sr");
    }

    public boolean isPersonal() {
        return isPersonalRoom();
    }

    /** Shown inside a host app's own screen (the SDK's embedded conversation). */
    public boolean isEmbedded() {
        return super.getBoolean("is_embedded");
    }

    /** The user only views it: a viewer's access (below 200) or an inactive conversation. */
    public boolean isReadOnly() {
        return (getAccessType() > 0 && getAccessType() < 200) || isInactive();
    }

    public boolean isSignDisabled() {
        return super.getBoolean("is_sign_disabled");
    }

    public boolean canSign() {
        return !isReadOnly() && !isSignDisabled();
    }

    /** Signers of its documents sign without an account (by their name only). */
    public boolean isAnonymousSign() {
        return super.getBoolean("is_anonymous_sign");
    }

    /** A preview of a conversation the user has not joined. */
    public boolean isPreview() {
        return super.getBoolean("is_preview");
    }

    public long getAcdSrStatus() {
        // A stored status of 60 is reported as 40; every other value passes through unchanged.
        long state = getLong("acd_sr_status");
        if (state == 60) {
            state = 40;
        }

        return state;
    }

    public long getRoutingChannel() {
        return getInt("routing_channel");
    }

    public int getPinEditorType() {
        return getInt("pin_editor_type");
    }

    public boolean isAcd() {
        return getBoolean("is_acd");
    }

    public boolean isPasswordProtected() {
        return getBoolean("is_password_protected");
    }

    public boolean isUserType() {
        // Type 100 and type 200 are exclusive; any other type makes both checks false.
        return getInt("type") == 100;
    }

    public boolean isGroupType() {
        return getInt("type") == 200;
    }

    public String getPassword() {
        return getString("password");
    }

    public String getInviteCode() {
        return getString("invite_code");
    }

    public String getEmailAddress() {
        return getString("email_address");
    }

    public int getSocialType() {
        return getInt("social_type");
    }

    public long getRevision() {
        return getLong("revision");
    }

    public long getUpdatedTime() {
        return getLong("updated_time");
    }

    public long getTotalSize() {
        return super.getLong("total_size");
    }

    public long getTotalCount() {
        return super.getLong("total_count");
    }

    public int getMembersCount() {
        // members_count is narrowed to int, so values above Integer.MAX_VALUE wrap.
        return (int) super.getLong("members_count");
    }

    public boolean hasPasswordProtection() {
        return getBoolean("is_password_protected");
    }

    public boolean isAccessSetting() {
        // Needs a non-null session key; true only when that key starts with "access_".
        return getSessionKey().startsWith("access_");
    }

    public boolean isAnyPasswordProtected() {
        return isPasswordProtected() || hasPasswordProtection();
    }

    public boolean isApiParticipantVideoOn() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue kv : tags) {
                if (kv != null && "API_participant_video_on".equals(kv.getKey()) && kv.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isApiHostVideoOn() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue kv : tags) {
                if (kv != null && "API_host_video_on".equals(kv.getKey()) && kv.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isApiMuteParticipantsUponEntry() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue kv : tags) {
                if (kv != null && "API_mute_participants_upon_entry".equals(kv.getKey()) && kv.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getAssignToMeTodoCount() {
        return (int)getLong("assign_to_me_todo_count");
    }

    public int getPendingDelegateFeedCount() {
        return (int)getLong("pending_delegate_feed_count");
    }

    public BinderMember getSelfMember() {
        String value = super.getString("self_member");
        if (!TextUtils.isEmpty(value)) {
            if (selfMember == null || !Objects.equals(selfMember.getId(), value)) {
                selfMember = new BinderMember();
                selfMember.setId(value);
                selfMember.setSessionKey(sessionKey);
            }
        } else {
            // Unlike getOwner and getUserBoard, an unset self_member yields null.
            selfMember = null;
        }
        return selfMember;
    }

    public BinderMember getSelfBoardUser() {
        String selfBoardUserId = super.getString("self_board_user");
        if (!TextUtils.isEmpty(selfBoardUserId)) {
            if (selfBoardUser == null || !Objects.equals(selfBoardUser.getId(), selfBoardUserId)) {
                selfBoardUser = new BinderMember();
                selfBoardUser.setId(selfBoardUserId);
                selfBoardUser.setSessionKey(sessionKey);
                selfBoardUser.setObjectId(getSessionKey());
            }
        } else {
            selfBoardUser = null;
        }
        return selfBoardUser;
    }

    /**
     * Keeps only invited members from the deduplicated deleted list, removing the rest in place
     * from a fresh list.
     */
    public List<BinderMember> getFilteredDeletedUsers() {
        List<BinderMember> users = getDeletedUsers();
        Iterator<BinderMember> iter = users.iterator();
        while (iter.hasNext()) {
            BinderMember user = iter.next();
            if (!user.isInvited()) {
                iter.remove();
            }
        }
        return users;
    }

    public List<BinderMember> getTransactionUsers() {
        // Uses the non-deduplicated set, so the same id can appear more than once.
        List<BinderMember> users = collectDeletedUsers(false);
        Iterator<BinderMember> iter = users.iterator();
        while (iter.hasNext()) {
            BinderMember user = iter.next();
            if (!user.isJoined()) {
                iter.remove();
            }
        }
        return users;
    }

    public List<BinderMember> getAllUsers() {
        return getUsers(false);
    }

    /**
     * Members are cached per id and reused across calls. A member is cached before the type check,
     * so skipped ones are cached too. excludeOwner drops members whose type code is 100.
     */
    public List<BinderMember> getUsers(boolean excludeOwner) {
        ArrayList<String> array = getList("users");
        if (CollectionUtils.isEmpty(array)) {
            return new ArrayList<>();
        }

        List<BinderMember> users = new ArrayList<>(array.size());
        for (String userId : array) {
            BinderMember user = usersCache.get(userId);
            if (user == null) {
                user = new BinderMember(getSessionKey(), userId);

                usersCache.put(userId, user);
            }

            if (excludeOwner && user.getUserTypeCode() == 100) {
                continue;
            }

            users.add(user);
        }

        return users;
    }

    public Feed getLastFeed() {
        String feedId = super.getString("last_feed");
        if (!TextUtils.isEmpty(feedId)) {
            if (this.lastFeed == null || !Objects.equals(this.lastFeed.getId(), feedId)) {
                this.lastFeed = new Feed();
                this.lastFeed.setId(feedId);
                this.lastFeed.setSessionKey(sessionKey);
            }
        } else {
            // A missing last_feed gives a new empty feed rather than null.
            this.lastFeed = new Feed();
        }
        return lastFeed;
    }

    /**
     * Workflow wrappers are cached per id like users; the result follows the stored list order.
     */
    public List<Workflow> getWorkflows() {
        ArrayList<String> array = super.getList("workflows");
        if (CollectionUtils.isEmpty(array)) {
            return new ArrayList<>();
        }

        List<Workflow> list = new ArrayList<>(array.size());
        for (String id : array) {
            Workflow workflow = workflowsCache.get(id);
            if (workflow == null) {
                workflow = new Workflow(sessionKey != null ? sessionKey : getObjectId(), id);
                workflowsCache.put(id, workflow);
            }
            list.add(workflow);
        }
        return list;
    }

    // The returned list is filled by the response callback
    public List<KeyValue> getTags() {
        final List<KeyValue> tags = new ArrayList();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setSessionKey(sessionKey);
        req.addParam("property", "tags");
        apiClient.send(req, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(ApiResponse response, String rid) {
                if (response.isSuccess()) {
                    ResponseData data = response.getData();
                    if (data != null) {
                        List<ResponseData> array = data.getArray("tags");
                        if (array != null) {
                            for (ResponseData responseData : array) {
                                // Each tag built here is given only its id and session key.
                                KeyValue tag = new KeyValue();
                                tag.setId(responseData.getString("id"));
                                tag.setSessionKey(sessionKey);
                                tags.add(tag);
                            }
                        }
                    }
                }
            }
        });
        return tags;
    }

    private String coverPath;
    private String bannerPath;

    public boolean hasBanner() {
        return super.getBoolean("has_banner");
    }

    public boolean hasCover() {
        return getBoolean("has_cover");
    }

    /**
     * Allows one cover upload at a time. The path is set before the request and cleared only on
     * failure, so after a success, and while one is pending, further calls return without touching
     * the callback.
     */
    public void uploadCover(final DownloadCallback callback) {
        if (TextUtils.isEmpty(coverPath)) {
            coverPath = UUID.randomUUID().toString();
            super.setString("cover_path", coverPath, new LoadCallback("cover_path", callback) {
                @Override
                public void onResponse(ApiResponse response, final String path) {
                    super.onResponse(response, path);
                    if (response.isFailed()) {
                        coverPath = null;
                    }
                }
            });
        }
    }

    /**
     * Same single-upload guard as uploadCover, using bannerPath.
     */
    public void uploadBanner(final DownloadCallback callback) {
        if (TextUtils.isEmpty(bannerPath)) {
            bannerPath = UUID.randomUUID().toString();
            super.setString("banner_path", bannerPath, new LoadCallback("banner_path", callback) {
                @Override
                public void onResponse(ApiResponse response, final String path) {
                    super.onResponse(response, path);
                    if (response.isFailed()) {
                        bannerPath = null;
                    }
                }
            });
        }
    }

    public boolean hasFile() {
        return getBoolean("has_file");
    }

    /**
     * Reads the stored cover_path, not the coverPath field set by uploadCover.
     */
    public String getCoverPath() {
        return super.getString("cover_path");
    }

    /** The board's own entry, read from the board object. */
    public Attendee getBoardInfo() {
        // the board's owner, as one of its members
        return new Attendee(binderId, super.getString("owner"));
    }

    /** One entry per member of the board, in the order the board keeps them. */
    public List<BinderMember> getMembers() {
        List<BinderMember> members = new ArrayList<>();
        for (String userId : super.getList("users")) {
            members.add(new Attendee(binderId, userId));
        }
        return members;
    }

    /** Binds this room to the board with that id. */
    public void setIdentifier(String boardId) {
        setBinderId(boardId);
    }

    /** An external binder (shared with another org): its actions can't be managed from here. */
    public boolean isExternal() {
        return getBoolean("is_external");
    }

    public boolean isWorkflow() {
        return !getWorkflows().isEmpty();
    }

    public int getMemberCount() {
        return getMembersCount();
    }

    public long getRoutingChannelId() {
        return getRoutingChannel();
    }

    /** Everyone who has been a member: the members now and those who left or were removed. */
    public List<BinderMember> getMemberHistory() {
        List<BinderMember> members = new ArrayList<>(getAllUsers());
        members.addAll(getDeletedUsers());
        return members;
    }

    /** The signed-in user owns the conversation. */
    public boolean isOwner() {
        BinderMember me = getMyMember();
        return me != null && me.isOwner();
    }

    /** The signed-in user's own member entry, or null when not a member. */
    public BinderMember getMyMember() {
        String me = SessionManager.getInstance().getUserId();
        for (BinderMember member : getAllUsers()) {
            if (TextUtils.equals(me, member.getUserId())) {
                return member;
            }
        }
        return null;
    }

    /** The team entry through which the signed-in user is a member, or null. */
    public BinderMember getMyGroupMember() {
        BinderMember self = getSelfBoardUser();
        return self != null && self.isTeam() ? self : null;
    }


    public boolean isWorkflowBinder() {
        return isWorkflow();
    }

    public List<BinderMember> getBinderMembers() {
        return getUsers(false);
    }

    /** Members invited who have not joined yet. */
    public List<BinderMember> getInvitees() {
        List<BinderMember> list = new ArrayList<>();
        for (BinderMember m : getAllUsers()) {
            if (m.isInvited()) list.add(m);
        }
        return list;
    }

    /** A board kept on this device only, not yet on the server. */
    public boolean isMock() {
        return isLocal();
    }
    /** The id a local-only board is kept under on this device. */
    public String getLocalBoardId() {
        return binderId;
    }

    /** Documents in the conversation can be signed unless signing is turned off for it. */
    public boolean isSignable() {
        return !isSignDisabled();
    }

    /** How the names of a workflow's roles are shown (its name format), empty for the default. */
    public String getNameFormat() {
        return getString("name_format");
    }

    /** A meet of the conversation is going on now. */
    public boolean hasMxCall() {
        UserBinder userBinder = getUserBinder();
        return userBinder != null && userBinder.isMeetStarted() && !userBinder.isMeetEnded();
    }

    /** The workflow board of the room. */
    public Workflow getBoard() {
        return getWorkflow();
    }

    /** The key of the room's local (not yet synced) board. */
    public String getLocalKey() {
        return getBoardId();
    }

    // A meet's board settings, as the meet editor reads them.
    /** The series a split-off meet occurrence belongs to; empty for others. */
    public String getRecurrenceId() {
        return getString("original_session_key");
    }

    public boolean isMuteOnEntry() {
        return getBoolean("mute_participants_upon_entry");
    }

    public boolean isWaitingRoomEnabled() {
        return getBoolean("enable_waiting_room");
    }

    /** The outside vendor's recording type set on the meet ("none", "local", "cloud"). */
    public String getRecordType() {
        return getString("vendor_recording_type");
    }
}
