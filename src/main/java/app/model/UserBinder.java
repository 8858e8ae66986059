/*
 * Represents one entry of a user's board list. The entry is identified by the owner held in
 * binderId and by its itemId, and it exposes many flags and times read by key from the stored
 * object; its inner board is reached through getBoard. Reads fall into three groups: plain
 * pass-through getters, values held in AtomicReference fields, and Boolean fields filled on first
 * read. Of the AtomicReference fields, some are kept always and others only while setCaching(true)
 * is on, so a sort sees one consistent snapshot until clearCache. The tag checks, getTags and
 * getTransactions send RETRIEVE_LIST requests through apiClient and fill the collection they
 * return from the response. markAsRead and the upload methods send changes and report through
 * callbacks. Only binderId and itemId travel through a Parcel.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.collection.ArraySet;

import com.belrazo.binder.model.entity.BaseObject;
import com.belrazo.util.Log;

import app.core.ClientFactory;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import app.callback.LoadCallback;
import app.api.ApiClient;
import app.meet.ResultCallback;
import app.util.BinderUtil;
import app.util.StringUtils;
import core.BinderUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class UserBinder
        extends BinderEntity
        implements Parcelable, BaseObject {

    private static final String logTag = UserBinder.class.getSimpleName();

    /**
     * Rebuilds an entry through the protected constructor. Caches, the caching flag, the observer
     * and the upload paths all start empty in the rebuilt object.
     */
    public static final Creator<UserBinder> CREATOR = new Creator<UserBinder>() {
        @Override
        public UserBinder createFromParcel(Parcel in) {
            return new UserBinder(in);
        }

        @Override
        public UserBinder[] newArray(int size) {
            return new UserBinder[size];
        }
    };

    /**
     * local, acd, socialType, transaction, sr and subscription are filled by their getters on
     * first call and are never reset, not even by clearCache. conversation and relation are read
     * again under the conditions stated at their getters.
     */
    private Boolean local;
    private Boolean acd;
    /**
     * Reused by getCategory while the stored category id matches, so repeated calls return the
     * same object.
     */
    private Category category;
    private Integer socialType;
    /**
     * Reused by getBoard while its binder id equals the current inner board id.
     */
    private MeetingSettings meetingSettings;
    /**
     * Reused by getMeetRecord while the looked-up record id matches.
     */
    private Attachment2 meetRecord;
    private Boolean transaction;
    private Boolean conversation;
    private Boolean relation;
    private Boolean sr;
    private Boolean subscription;
    /**
     * Filled once each, whatever the caching flag, and left alone by clearCache, so a later change
     * of board_type is not seen.
     */
    private AtomicReference<Boolean> cachedBoardType100 = new AtomicReference<>();
    private AtomicReference<Boolean> cachedBoardType200 = new AtomicReference<>();
    private AtomicReference<Boolean> cachedBoardType500 = new AtomicReference<>();

    /**
     * Filled on first read or by setBoardId or setInnerBoardId, and not reset by clearCache.
     * cachedMeet is likewise kept outside caching mode.
     */
    private AtomicReference<String> cachedBoardId = new AtomicReference<>();
    private AtomicReference<String> cachedInnerBoardId = new AtomicReference<>();
    private AtomicReference<Boolean> cachedMeet = new AtomicReference<>();
    /**
     * From here to cachedMembers, the fields back getters that cache only while caching is true.
     * clearCache empties all of them, including cachedMeetSessionKey, which getMeetSessionKey
     * fills even when caching is off.
     */
    private AtomicReference<Long> cachedLastFeedTimestamp = new AtomicReference<>();
    private AtomicReference<String> cachedMeetTopic = new AtomicReference<>();
    private AtomicReference<Boolean> cachedMeetStarted = new AtomicReference<>();
    private AtomicReference<Boolean> cachedMeetEnded = new AtomicReference<>();
    private AtomicReference<Long> cachedMeetStartTime = new AtomicReference<>();
    private AtomicReference<Long> cachedMeetEndTime = new AtomicReference<>();
    private AtomicReference<Long> cachedScheduledStartTime = new AtomicReference<>();
    private AtomicReference<Long> cachedScheduledEndTime = new AtomicReference<>();
    private AtomicReference<Attendee> cachedBoardInfo = new AtomicReference<>();
    private AtomicReference<String> cachedMeetSessionKey = new AtomicReference<>();
    private AtomicReference<Integer> cachedTotalMembers = new AtomicReference<>();
    private AtomicReference<List<BinderMember>> cachedMembers = new AtomicReference<>();

    /**
     * Random ids chosen by uploadBanner and uploadCover. A non-empty value means an upload was
     * started or has succeeded; a failed response sets it back to null.
     */
    private String bannerPath;
    private String coverPath;
    // when set, the cached getters keep their values until clearCache()
    private boolean caching = false;

    public boolean getCaching() {
        return caching;
    }

    public UserBinder() {
    }

    /**
     * Reads the owner id and then the item id, in the order writeToParcel writes them.
     */
    protected UserBinder(Parcel in) {
        setBinderId(in.readString());
        setItemId(in.readString());
    }

    public UserBinder(String des, String id) {
        super(des, id);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the raw binderId field, which is the owner, not getBinderId(), which prefers the
        // board id.
        dest.writeString(binderId);
        dest.writeString(itemId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the stored item_id value, which is separate from the itemId field that identifies this
     * entry.
     */
    public String getItemId() {
        return super.getString("item_id");
    }

    public int getTotalOpenTodos() {
        // The stored long is narrowed to int, so a value beyond int range wraps.
        return (int) super.getLong("total_open_todos");
    }

    public int getTotalTodos() {
        return (int) super.getLong("total_todos");
    }

    /**
     * For a meet, a non-empty topic wins. Topic "Weekly sync" with name "Room A" gives "Weekly
     * sync"; an empty or null topic falls back to the name.
     */
    public String getName() {
        if (isMeet()) {
            String name = getMeetTopic();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        return super.getString("name");
    }

    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    public long getLastModifiedTime() {
        return getLong("last_modified_time");
    }

    public long getLastFeedTimestamp() {
        // While caching, the first read is stored and returned until clearCache or setCaching.
        // setLastFeedTimestamp can also put a value here, but it is returned only while caching is
        // on.
        if (caching) {
            if (cachedLastFeedTimestamp.get() == null) {
                cachedLastFeedTimestamp.set(super.getLong("last_feed_timestamp"));
            }
            return cachedLastFeedTimestamp.get();
        } else {
            return super.getLong("last_feed_timestamp");
        }
    }

    public long getAccessedTime() {
        return super.getLong("accessed_time");
    }

    public long getFirstUnreadTime() {
        return getFirstUnreadFeedTimestamp();
    }

    /** 0 for a one-to-one (relation) conversation, 1 otherwise. */
    public int getBinderType() {
        return isRelation() ? 0 : 1;
    }

    public long getFirstUnreadFeedTimestamp() {
        return super.getLong("first_unread_feed_timestamp");
    }

    public long getFeedSequence() {
        return super.getLong("feed_sequence");
    }

    public long getBoardTotalSignatures() {
        return super.getLong("board_total_signatures");
    }

    public long getUserBoardWaitingSignatures() {
        return super.getLong("user_board_waiting_signatures");
    }

    /**
     * An inactive binder reports 0 whatever the stored count. getUnreadCount here and
     * Transaction2.getUnreadCount both go through this method.
     */
    public int getFeedUnreadCount() {
        if (isInactive())
            return 0;
        return (int) super.getLong("feed_unread_count");
    }

    public int getUnreadCount() {
        return getFeedUnreadCount();
    }

    /** Unread feeds that mention the user; inactive boards report zero like getFeedUnreadCount. */
    public int getMentionCount() {
        return isInactive() ? 0 : (int) super.getLong("feed_unread_mention_count");
    }

    /**
     * Counts the inner board's to-dos assigned to the user, with 0 when getBoard gives null.
     */
    public int getBoardValue() {
        int boardValue = 0;
        Room board = getBoard();
        if (board != null) {
            boardValue = board.getAssignToMeTodoCount();
        }
        return boardValue;
    }

    public boolean isMeet() {
        // Cached whatever the caching flag and kept across clearCache. After the first read only
        // setMeet changes it, and setMeet(null) makes the next call read the store again.
        if (cachedMeet.get() == null) {
            cachedMeet.set(super.getBoolean("is_meet"));
        }
        return cachedMeet.get();
    }

    public long getReopenTime() {
        // Takes the first tag keyed API_REOPEN, and 0 when there is none. Each call fetches the
        // tags again through getTags.
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                if (tag != null && "API_REOPEN".equals(tag.getKey())) {
                    return tag.getIntValue();
                }
            }
        }
        return 0;
    }

    public boolean isMeetStarted() {
        // Same caching pattern as getLastFeedTimestamp, so isMeetInProgress sees a fixed answer
        // during a sort.
        if (caching) {
            if (cachedMeetStarted.get() == null) {
                cachedMeetStarted.set(super.getBoolean("is_meet_started"));
            }
            return cachedMeetStarted.get();
        } else {
            return super.getBoolean("is_meet_started");
        }
    }

    public boolean isMeetEnded() {
        if (caching) {
            if (cachedMeetEnded.get() == null) {
                cachedMeetEnded.set(super.getBoolean("is_meet_ended"));
            }
            return cachedMeetEnded.get();
        } else {
            return super.getBoolean("is_meet_ended");
        }
    }

    public long getMeetStartTime() {
        if (caching) {
            if (cachedMeetStartTime.get() == null) {
                cachedMeetStartTime.set(super.getLong("meet_start_time"));
            }
            return cachedMeetStartTime.get();
        } else {
            return super.getLong("meet_start_time");
        }
    }

    public long getMeetEndTime() {
        if (caching) {
            if (cachedMeetEndTime.get() == null) {
                cachedMeetEndTime.set(super.getLong("meet_end_time"));
            }
            return cachedMeetEndTime.get();
        } else {
            return super.getLong("meet_end_time");
        }
    }

    public String getMeetTopic() {
        // While caching, a null topic is not kept, because null marks an empty slot; it is read
        // from the store on every call until a non-null value arrives.
        if (caching) {
            if (cachedMeetTopic.get() == null) {
                cachedMeetTopic.set(super.getString("meet_topic"));
            }
            return cachedMeetTopic.get();
        } else {
            return super.getString("meet_topic");
        }
    }

    public String getMeetAgenda() {
        return super.getString("meet_agenda");
    }

    public String getMeetStatistics() {
        return getString("meet_statistics");
    }

    public String getMeetSessionKey() {
        // Cached even when caching is off. clearCache, load and invalidate empty it, and a null
        // key is read again on each call.
        if (cachedMeetSessionKey.get() == null) {
            cachedMeetSessionKey.set(super.getString("meet_session_key"));
        }
        return cachedMeetSessionKey.get();
    }

    public long getScheduledStartTime() {
        if (caching) {
            if (cachedScheduledStartTime.get() == null) {
                cachedScheduledStartTime.set(super.getLong("scheduled_start_time"));
            }
            return cachedScheduledStartTime.get();
        } else {
            return super.getLong("scheduled_start_time");
        }
    }

    public long getScheduledEndTime() {
        if (caching) {
            if (cachedScheduledEndTime.get() == null) {
                cachedScheduledEndTime.set(super.getLong("scheduled_end_time"));
            }
            return cachedScheduledEndTime.get();
        } else {
            return super.getLong("scheduled_end_time");
        }
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    /**
     * True when any tag has the key API_MXCallFlag, whatever its value. hasMxCallFlag below also
     * requires the value.
     */
    public boolean hasMxCall() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                if (tag != null && "API_MXCallFlag".equals(tag.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasMxCallFlag() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                if (tag != null && "API_MXCallFlag".equals(tag.getKey())) {
                    // Boolean.TRUE.toString() is "true", so only that exact lowercase value
                    // counts. A mismatch lets the loop check later tags with the same key.
                    if (Boolean.TRUE.toString().equals(tag.getValue())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean hasAllVideoOn() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                // Only the value "1" turns the setting on. A matching key with another value lets
                // the loop keep looking at later tags. The three video and mute checks below work
                // the same way.
                if (tag != null && "API_all_video_on".equals(tag.getKey())
                        && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasAcdLeaveMessage() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                // The key's presence alone decides; the tag's value is not read.
                if (tag != null && "API_Is_ACD_Leave_Message".equals(tag.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isMuteOnEntry() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                if (tag != null && "API_mute_participants_upon_entry".equals(tag.getKey())
                        && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isHostVideoOn() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                if (tag != null && "API_host_video_on".equals(tag.getKey())
                        && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isParticipantVideoOn() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                if (tag != null && "API_participant_video_on".equals(tag.getKey())
                        && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public int getPushNotificationLevel() {
        return super.getInt("push_notification_level");
    }

    public int getAccessType() {
        return super.getInt("access_type");
    }

    public String getWorkflowTemplateName() {
        return getString("workflow_template_name");
    }

    public boolean isExceptionMeet() {
        // A meet that is not recurring is never an exception, whatever is_exception_meet holds.
        if (isRecurringMeet()) {
            return super.getBoolean("is_exception_meet");
        }
        return false;
    }

    public boolean isRecurringMeet() {
        return getBoolean("is_recurring_meet");
    }

    public boolean isPasswordProtected() {
        return super.getBoolean("is_password_protected");
    }

    public String getPassword() {
        return getString("password");
    }

    public boolean isProject() {
        return super.getBoolean("is_project");
    }

    /** The user's primary project (the one a project screen opens first). */
    public boolean isPrimary() {
        return super.getBoolean("is_primary");
    }

    public int getFlowCount() {
        // Counts the ids in the inner board's workflows list. With no inner board id this is a
        // fresh, unbound board object.
        return getBoard().getStringList("workflows").size();
    }

    public int getMessageCount() {
        return getBoard().getStringList("comments").size();
    }

    public boolean isWelcomeShown() {
        return super.getBoolean("is_welcome_shown");
    }

    /** The signed-in user's access to the board (its member entry's access type). */
    public int getRole() {
        return getBoard().getRole();
    }

    public Room getBinderObject() {
        return getBoard();
    }

    public boolean isSocial() {
        // Any non-zero social type counts. getSocialType reads the type once and keeps it for the
        // object's life.
        return getSocialType() != 0;
    }

    public String getSocialId() {
        return super.getString("social_id");
    }

    public long getDueTime() {
        return super.getLong("due_time");
    }

    /** Whether the binder allows the feature gated by FeatureGate. */
    public boolean isFeatureEnabled() {
        return super.getBoolean("is_feature_enabled");
    }

    public boolean isTeamChat() {
        return super.getBoolean("is_team_chat");
    }

    public boolean isWorkflowTemplate() {
        return super.getBoolean("is_workflow_template");
    }

    /** Downloads the board's cover; callback gets its local path. */
    public void download(DownloadCallback callback) {
        getBoard().download("cover", callback);
    }

    public boolean isFavorite() {
        return super.getBoolean("is_favorite");
    }

    public boolean isOwner() {
        return super.getBoolean("is_owner");
    }

    public boolean isInbox() {
        return super.getBoolean("is_inbox");
    }

    public boolean isJbhMeet() {
        return super.getBoolean("is_jbh_meet");
    }

    public boolean isHostJoined() {
        return getBoolean("is_host_joined");
    }

    public boolean isWaitingRoomEnabled() {
        return getBoolean("enable_waiting_room");
    }

    public boolean isPrivate() {
        return super.getBoolean("is_private");
    }

    public boolean isOrgPublicBoard() {
        return super.getBoolean("is_org_public_board");
    }

    public boolean hasBanner() {
        return super.getBoolean("has_banner");
    }

    public boolean hasCover() {
        return super.getBoolean("has_cover");
    }

    public boolean hasPushNotificationLevel() {
        return super.getBoolean("has_push_notification_level");
    }

    public boolean hasUserReminderInterval() {
        return getBoolean("has_user_reminder_interval");
    }

    public long getUserReminderInterval() {
        // -1 means no user interval is set, which keeps it apart from a stored 0.
        if (hasUserReminderInterval()) {
            return getLong("user_reminder_interval");
        }
        return -1;
    }

    public boolean hasMeetReminderInterval() {
        return getBoolean("has_meet_reminder_interval");
    }

    public long getMeetReminderInterval() {
        if (hasMeetReminderInterval()) {
            return getLong("meet_reminder_interval");
        }
        return -1;
    }

    public long getReminderInterval() {
        // A user interval takes precedence over the meet's. With both set to 10 and 15 the result
        // is 10; with neither set it is -1.
        if (hasUserReminderInterval()) {
            return getUserReminderInterval();
        }
        if (hasMeetReminderInterval()) {
            return getMeetReminderInterval();
        }

        return -1;
    }

    public String getMeetUrl() {
        return super.getString("meet_url");
    }

    /** The board this entry is of: two entries with the same key and id are the same binder. */
    public String getKey() {
        return getBoardId();
    }

    public String getVendorJoinMeetUrl() {
        return getString("vendor_join_meet_url");
    }

    public String getVendorStartMeetUrl() {
        return getString("vendor_start_meet_url");
    }

    public String getVendorMeetId() {
        return getString("vendor_meet_id");
    }

    public int getVendorServiceType() {
        return getInt("vendor_service_type");
    }

    public boolean isExternalMeet() {
        return super.getBoolean("is_external_meet");
    }

    public String getMeetOriginalBoardId() {
        return super.getString("meet_original_board_id");
    }

    public String getOriginalSessionKey() {
        return super.getString("original_session_key");
    }

    public String getCoverPath() {
        return super.getString("cover_path");
    }

    public boolean isAutoArchive() {
        return getBoolean("is_auto_archive");
    }

    public String getMeetTimezone() {
        return super.getString("meet_timezone");
    }

    public String getExdate() {
        return super.getString("exdate");
    }

    public String getRrule() {
        return super.getString("rrule");
    }

    public String getItemType() {
        return super.getString("item_type");
    }

    public long getRevision() {
        return super.getLong("revision");
    }

    public long getAcdSrStatus() {
        return getLong("acd_sr_status");
    }

    public String getClientsAndTeams() {
        return getString("clients_and_teams");
    }

    public boolean isBoardType200() {
        if (cachedBoardType200.get() == null) {
            cachedBoardType200.set(super.getInt("board_type") == 200);
        }
        return cachedBoardType200.get();
    }

    public boolean isBoardType100() {
        if (cachedBoardType100.get() == null) {
            cachedBoardType100.set(super.getInt("board_type") == 100);
        }
        return cachedBoardType100.get();
    }

    public boolean isBoardType500() {
        if (cachedBoardType500.get() == null) {
            cachedBoardType500.set(super.getInt("board_type") == 500);
        }
        return cachedBoardType500.get();
    }

    public boolean isAcd() {
        if (acd == null) {
            acd = getBoolean("is_acd");
        }
        return acd;
    }

    public int getSocialType() {
        if (socialType == null) {
            socialType = getInt("social_type");
        }
        return socialType;
    }

    public boolean isTransaction() {
        if (transaction == null) {
            transaction = getBoolean("is_transaction");
        }
        return transaction;
    }

    public boolean isPlainBoard() {
        // Board types 100 and 200 rule a board out here, but type 500 does not; isNormalBoard adds
        // that check.
        return !isAcd() && !isConversation() && !isInbox() && !isMeet() && !isRelation() && !isSr() && !isSubscription() &&
                !isTransaction() && !isBoardType100() && !isBoardType200();
    }

    public boolean isConversation() {
        // The stored flag is read again while the cached value is null or true. Once a read gives
        // false, that false is kept and later calls skip the store.
        if (conversation == null || conversation) {
            conversation = getBoolean("isconversation");
        }
        return conversation;
    }

    public boolean isRelation() {
        // The reverse of isConversation: the flag is read again while the cached value is null or
        // false, and kept once a read gives true.
        if (relation == null || !relation) {
            relation = getBoolean("is_relation");
        }
        return relation;
    }

    public boolean isSr() {
        if (sr == null) {
            sr = getBoolean("is_sr");
        }
        return sr;
    }

    public boolean isSubscription() {
        if (subscription == null) {
            subscription = getBoolean("is_subscription");
        }
        return subscription;
    }

    public MeetingSettings getBoard() {
        // Reuses the cached settings object while its binder id equals the inner board id, and
        // replaces it when that id changes. With no inner board id, a new unbound object is made
        // on every call, so nothing set on it carries over to the next call.
        String innerBoardId = getInnerBoardId();
        if (StringUtils.isNotEmpty(innerBoardId)) {
            if (meetingSettings == null || !StringUtils.equals(meetingSettings.getBinderId(), innerBoardId)) {
                meetingSettings = new MeetingSettings();
                meetingSettings.setBinderId(innerBoardId);
            }
        } else {
            meetingSettings = new MeetingSettings();
        }

        return meetingSettings;
    }

    public BinderUtils getWorkflow() {
        // Builds a new BinderUtils on each call from the inner board id and the stored workflow
        // id. Returns null when no workflow id is stored, which is what isWorkflow tests.
        String id = super.getString("workflow");
        if (!TextUtils.isEmpty(id)) {
            return new BinderUtils(getInnerBoardId(), id);
        }
        return null;
    }

    public Category getCategory() {
        String id = super.getString("category");
        if (!StringUtils.isEmpty(id)) {
            // Unlike getMeetRecord, the category is bound to this entry's own binderId field
            // rather than to the inner board id. An empty id clears the cached category and
            // returns null.
            if (category == null || !StringUtils.equals(category.getId(), id)) {
                category = new Category();
                category.setItemId(id);
                category.setBinderId(binderId);
            }
        } else {
            category = null;
        }
        return category;
    }

    public String getInnerBoardId() {
        // Read once and kept for the object's life, since clearCache leaves it alone. A null
        // result is read again on the next call, and setInnerBoardId overrides the cached value.
        if (cachedInnerBoardId.get() == null) {
            cachedInnerBoardId.set(super.getString("inner_board_id"));
        }
        return cachedInnerBoardId.get();
    }

    /** Told when this binder changes; null stops the updates. */
    private transient Runnable observer;

    public void setObserver(Runnable observer) {
        this.observer = observer;
    }

    /** An entry known only by its board (a board shared with a profile's user) reads the board. */
    @Override
    protected String objectKey() {
        // Reads cachedBoardId directly, so the board id is used only after getBoardId or
        // setBoardId has filled it. Before that, or whenever an item id is set, the inherited key
        // applies.
        return TextUtils.isEmpty(itemId) && !TextUtils.isEmpty(cachedBoardId.get()) ? cachedBoardId.get() : super.objectKey();
    }

    public String getBoardId() {
        if (cachedBoardId.get() == null) {
            cachedBoardId.set(super.getString("board_id"));

        }
        return cachedBoardId.get();
    }

    /** The conversation this entry stands for; the user whose list holds the entry is getOwnerId. */
    @Override
    public String getBinderId() {
        // Falls back to the inherited binder id when no board id is stored. With board id "B1" and
        // owner "U1", getBinderId gives "B1" while getOwnerId and getUserId give "U1".
        String boardId = getBoardId();
        return TextUtils.isEmpty(boardId) ? super.getBinderId() : boardId;
    }

    public boolean isLocal() {
        if (local == null) {
            local = getBoolean("is_local");
        }
        return local;
    }

    public boolean isArchive() {
        return getBoolean("is_archive");
    }

    public boolean isSocialSuspended() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                if (tag != null && "API_BELRAZO_SOCIAL_SUSPENDED".equals(tag.getKey())) {
                    // Only the first tag with this key decides: value "1" gives true, anything
                    // else false, and later tags are not checked.
                    return tag.getValue().equals("1");
                }
            }
        }
        return false;
    }

    public boolean isExternal() {
        return getBoolean("is_external");
    }

    public boolean isArchiveDisabled() {
        return getBoolean("is_archive_disabled");
    }

    /** Only the owner of a freemium workspace may deactivate it. */
    public boolean canDeactivate() {
        // The code checks only ownership and that the binder is not already inactive.
        return isOwner() && !isInactive();
    }

    public boolean isWorkspace() {
        return getBoolean("is_workspace");
    }

    public boolean isGroup() {
        // Differs from isGroupChat: here any conversation, relation or social binder is ruled out,
        // whatever its member count.
        return !isSocial() && !isRelation() && !isConversation();
    }

    /** Member changes are restricted on a locked (edit-restricted) binder. */
    public boolean isRestricted() {
        return getBoolean("is_restricted");
    }

    /** Social type 0 is a plain chat; any other social type is a social channel conversation. */
    public boolean isSocialConversation() {
        return isSocial();
    }

    public boolean isServiceConversation() {
        return isSr() || isAcd();
    }

    public boolean isSystemConversation() {
        return isInbox() || getBoolean("is_system");
    }

    /** The other member of a one-to-one conversation, or null. */
    public BinderMember getPeer() {
        return BinderUtils.getPeer(this);
    }

    public boolean isInactive() {
        return getBoolean("is_inactive");
    }

    public long getInactiveTime() {
        return getLong("inactive_time");
    }

    public boolean hasParticipants() {
        return getBoolean("has_participants");
    }

    public List<KeyValue> getTags() {
        // Returns the same list the response callback fills, so it holds the tags only once the
        // response has been handled. An error response or missing data leaves it empty. Each tag
        // check above calls this, so each check sends its own request.
        List<KeyValue> tags = new ArrayList<>();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        final String mInnerBoardId = getInnerBoardId();
        req.setBoardId(mInnerBoardId);
        req.addParam("property", "tags");
        apiClient.send(req, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(ApiResponse resp, String cmdRequestId) {
                if (resp.isSuccess()) {
                    ResponseData data = resp.getData();
                    if (data != null) {
                        List<ResponseData> datas = data.getList("tags");
                        if (datas != null) {
                            for (ResponseData tag : datas) {
                                // Each entry gets only the tag's id and the inner board id; its
                                // key and value are not set here.
                                KeyValue entry = new KeyValue();
                                entry.setItemId(tag.getString("id"));
                                entry.setBinderId(mInnerBoardId);
                                tags.add(entry);
                            }
                        }
                    }
                }
            }
        });
        return tags;
    }

    public Attachment2 getMeetRecord() {
        String binderId = getInnerBoardId();
        // The record id is looked up through apiClient for the inner board. The local binderId
        // hides the field, so the record is bound to the inner board, not to the owner. An empty
        // id clears the cached record and returns null.
        String id = apiClient.getStringOrDefault(binderId, "", "meet_record_resource");
        if (!StringUtils.isEmpty(id)) {
            if (meetRecord == null || !StringUtils.equals(meetRecord.getId(), id)) {
                meetRecord = new Attachment2();
                meetRecord.setItemId(id);
                meetRecord.setBinderId(binderId);
            }
        } else {
            meetRecord = null;
        }
        return meetRecord;
    }

    public long getEnabledTime() {
        return super.getLong("enabled_time");
    }

    /** A board entry the server has not given an id yet. */
    @Override
    public boolean isMocked() {
        return TextUtils.isEmpty(getId());
    }

    public UserBinder duplicate() {
        // Copies only the owner. The new entry's item id is the stored
        // original_recurrent_meet_userboard value, and no other field or cache is carried over.
        UserBinder c = new UserBinder();
        c.setBinderId(getOwnerId());
        c.setItemId(super.getString("original_recurrent_meet_userboard"));
        return c;
    }

    public Attendee getBoardInfo() {
        if (caching) {
            // While caching, a null board info is not kept and is fetched from the board again on
            // the next call.
            if (cachedBoardInfo.get() == null) {
                cachedBoardInfo.set(getBoard().getBoardInfo());
            }
            return cachedBoardInfo.get();
        } else {
            return getBoard().getBoardInfo();
        }
    }

    public int getTotalMembers() {
        if (caching) {
            if (cachedTotalMembers.get() == null) {
                cachedTotalMembers.set((int) super.getLong("total_members"));
            }
            return cachedTotalMembers.get();
        } else {
            return (int) super.getLong("total_members");
        }
    }

    public List<BinderMember> getMembers() {
        if (caching) {
            if (cachedMembers.get() == null) {
                // While caching, every call returns the same list object until clearCache, so
                // changes a caller makes to that list remain in the cache.
                cachedMembers.set(getBoard().getMembers());
            }
            return cachedMembers.get();
        } else {
            return getBoard().getMembers();
        }
    }

    public long getDismissedTime() {
        return getLong("dismissed_time");
    }

    public int getRsvpStatusOrDismissed(boolean dismissed) {
        // With dismissed true, the status that ignores dismissal is read; otherwise the plain
        // rsvp_status.
        if (dismissed) {
            return getInt("rsvp_status_ignore_dismiss");
        } else {
            return getRsvpStatus();
        }
    }

    public int getRsvpStatus() {
        return getInt("rsvp_status");
    }

    public void markAsRead(ResultCallback<Void> callback) {
        // Same as markAsRead(false, callback), so the unread feed timestamp is not kept.
        markAsRead(false, callback);
    }

    public long getUnreadFeedsCount() {
        return getLong("unread_feeds_count");
    }

    public void markFeedsRead(boolean keepUnreadFeedTimestamp, ResultCallback<Void> callback) {
        markAsRead(keepUnreadFeedTimestamp, callback);
    }

    public void markAsRead(boolean keepUnreadFeedTimestamp, final ResultCallback<Void> callback) {
        // Org public boards are cleared through a PublicBoard built from this entry. Every other
        // board sends a clear-badge request for this entry.
        if (isOrgPublicBoard()) {
            // org public board
            PublicBoard pb = PublicBoard.fromBoard(this);
            pb.markAsRead(keepUnreadFeedTimestamp, callback);
        } else {
            // other board type
            ApiRequest req = new ApiRequest("USER_CLEAR_USERBOARD_UNREAD_BADGE");
            req.setRequestId(UUID.randomUUID().toString());
            // The request's board id is the binderId field, which is the owner user id, while
            // userboard_id names this entry.
            req.setBoardId(binderId);
            req.addParam("userboard_id", itemId);
            req.addParam("keep_unread_feed_timestamp", keepUnreadFeedTimestamp);

            Log.d(logTag, "markAsRead(), req={}", req);

            // A null callback is allowed; the response is then only consumed.
            apiClient.send(req, new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse resp, String cmdRequestId) {
                    if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                        }
                    }
                }
            });
        }
    }

    public List<Transaction2> getTransactions() {
        final String logTag = UserBinder.class.getSimpleName();
        // ArraySet drops duplicates through Transaction2.equals, which compares the inherited
        // identity and the board id. The ArrayList copy is taken when the method returns, so any
        // transaction the callback adds after that is left out of the result.
        ArraySet<Transaction2> collections = new ArraySet<>();

        String boardId = getInnerBoardId();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBoardId(boardId);
        req.addParam("property", "transactions");

        Log.d(logTag, "retrieveTransactions, req={}", req);

        apiClient.send(req, new ApiClient.ResponseCallback() {

            // A null data object or a missing list gives an empty collection.
            private java.util.Collection<Transaction2> parseTransactions(ResponseData item) {
                java.util.Collection<Transaction2> collection = new ArrayList<>();
                if (item != null) {
                    List<ResponseData> datas = item.getList("transactions");
                    if (datas != null) {
                        for (ResponseData tr : datas) {
                            String trId = tr.getString("id");
                            // Each transaction is created with this entry's inner board id as its
                            // binder id and the response's id as its item id.
                            Transaction2 entry = Transaction2.create(UserBinder.this, trId);
                            collection.add(entry);
                        }
                    }
                }
                return collection;
            }

            @Override
            public void onResponse(ApiResponse resp, String cmdRequestId) {
                if (resp.isSuccess()) {
                    collections.addAll(parseTransactions(resp.getData()));
                    Log.d(logTag, "retrieveTransactions, transactions={}", collections.toArray());
                } else {
                    Log.w(logTag, "retrieveTransactions failed, code={}, msg={}",
                            resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });

        return new ArrayList<>(collections);
    }

    public long getRoutingChannel() {
        // An int read, widened to long; getRoutingChannelId returns the same value.
        return getInt("routing_channel");
    }

    /**
     * Empties only the caching-mode values and the meet session key. Board ids, board types, the
     * meet flag and the plain Boolean fields keep their values.
     */
    public void clearCache() {
        cachedLastFeedTimestamp.set(null);
        cachedMeetTopic.set(null);
        cachedMeetStarted.set(null);
        cachedMeetEnded.set(null);
        cachedMeetStartTime.set(null);
        cachedMeetEndTime.set(null);
        cachedScheduledStartTime.set(null);
        cachedScheduledEndTime.set(null);
        cachedBoardInfo.set(null);
        cachedMeetSessionKey.set(null);
        cachedTotalMembers.set(null);
        cachedMembers.set(null);
    }

    public void setMeet(Boolean meet) {
        // Overrides the cached is_meet value. null makes isMeet read the store again.
        cachedMeet.set(meet);
    }

    /** While a list sorts, values are read once and kept, so the order stays consistent. */
    public void setSorting(boolean sorting) {
        setCaching(sorting);
    }

    public void setCaching(boolean caching) {
        // Clears the caches both when turning caching on and when turning it off, so a new sort
        // starts from fresh reads.
        this.caching = caching;
        clearCache();
    }

    public void setBoardId(String boardId) {
        // Writes only the cache, not the stored board_id. getBoardId, getBinderId, getKey,
        // objectKey and toString then use this value.
        cachedBoardId.set(boardId);
    }

    public void setInnerBoardId(String boardId) {
        cachedInnerBoardId.set(boardId);
    }

    /**
     * getLastFeedTimestamp sees this value only while caching is on, and it is lost on the next
     * clearCache or setCaching.
     */
    public void setLastFeedTimestamp(Long time) {
        cachedLastFeedTimestamp.set(time);
    }

    public void uploadCover(final DownloadCallback callback) {
        // While coverPath is set, that is while an upload is pending or after one succeeded, this
        // does nothing and never calls the callback. getCoverPath reads the stored cover_path, not
        // this field.
        if (StringUtils.isEmpty(coverPath)) {
            coverPath = UUID.randomUUID().toString();
            // now try to upload.
            updateString("cover_path", coverPath, new LoadCallback("cover_path", callback) {
                @Override
                public void onResponse(ApiResponse resp, String data) {
                    super.onResponse(resp, data);
                    if (resp.isFailed()) {
                        // if we failed, reset coverPath so the upload can be retried.
                        coverPath = null;
                    }
                }
            });
        }
    }

    /**
     * Same scheme as uploadCover, applied to banner_path and the bannerPath field.
     */
    public void uploadBanner(final DownloadCallback callback) {
        if (StringUtils.isEmpty(bannerPath)) {
            bannerPath = UUID.randomUUID().toString();
            // now try to upload.
            updateString("banner_path", bannerPath, new LoadCallback("banner_path", callback) {
                @Override
                public void onResponse(ApiResponse resp, String data) {
                    super.onResponse(resp, data);
                    if (resp.isFailed()) {
                        // if we failed, reset bannerPath so the upload can be retried.
                        bannerPath = null;
                    }
                }
            });
        }
    }

    @Override
    public String toString() {
        // mBinderId shows the board id, not the owner held in binderId.
        return "UserBinder{" +
                "mItemId='" + itemId + '\'' +
                ", mBinderId='" + getBoardId() + '\'' +
                '}';
    }

    /**
     * Marks the board as seen; the org public board form (PublicBoard) resets its access time.
     */
    public void makePublic(ResultCallback<Void> callback) {
        markAsRead(callback);
    }

    /** Binds this entry to the user whose board list holds it. */
    public void setIdentifier(String userId) {
        setBinderId(userId);
    }

    /** An entry of the signed-in user's board list, by its id. */
    public void setUserBoardId(String userBoardId) {
        // The owner becomes the signed-in user from ClientFactory's API client, and is set before
        // the id.
        setIdentifier(ClientFactory.getApiClient().getUserId());
        setId(userBoardId);
    }

    public String getUserBoardId() {
        return getId();
    }

    private transient String orgId;
    /** Set while a list sorts its entries. */
    private transient boolean sortFlag;

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgId() {
        return orgId;
    }

    public boolean getSortFlag() {
        return sortFlag;
    }

    public void setSortFlag(boolean sortFlag) {
        this.sortFlag = sortFlag;
    }

    /** Same as setIdentifier: the user whose board list holds this entry. */
    public void setOwnerId(String userId) {
        setIdentifier(userId);
    }

    public String getOwnerId() {
        return binderId;
    }

    public BinderMember getOwner() {
        return getBoard().getOwner();
    }

    public MeetingSettings getInnerBinder() {
        return getBoard();
    }

    public boolean isHidden() {
        return getBoolean("is_hidden");
    }

    public boolean isArchived() {
        return getBoolean("is_archived");
    }

    /** 1 for a meet held on Zoom (joined and started through its URLs), 0 for the service's own. */
    public int getMeetType() {
        return getInt("vendor_type");
    }

    public String getMeetId() {
        return getString("vendor_meet_id");
    }

    public String getJoinUrl() {
        return getString("vendor_join_url");
    }

    public String getStartUrl() {
        return getString("vendor_start_url");
    }

    public boolean isMeetInProgress() {
        // Started and not ended. Both reads follow the caching flag, so they agree during a sort.
        return isMeetStarted() && !isMeetEnded();
    }

    /** Reads the meet's values from the store again on their next use. */
    public void load() {
        invalidate();
    }

    /** Drops the values read so far, so the next reads go to the store again. */
    public void invalidate() {
        clearCache();
    }

    /** The user whose entry this is. */
    public String getUserId() {
        return binderId;
    }

    public String getRefId() {
        return getString("ref_id");
    }

    /** When the meet actually ended (0 while it has not). */
    public long getEndTime() {
        return getMeetEndTime();
    }

    /** 0 not answered, 10 accepted, 20 declined. */
    public int getInviteStatus() {
        return getInt("invite_status");
    }

    public boolean isDisabled() {
        return getBoolean("is_disabled");
    }

    public int getMembersCount() {
        // Uses the stored total_members count rather than the size of the member list.
        return getTotalMembers();
    }

    public boolean isWorkflow() {
        return getWorkflow() != null;
    }

    public Workflow getLastWorkflow() {
        return getBoard().getLastWorkflow();
    }

    /** A board of none of the special kinds, not type 500 either. */
    public boolean isNormalBoard() {
        return isPlainBoard() && !isBoardType500();
    }

    public long getRoutingChannelId() {
        return getRoutingChannel();
    }

    /** The live chat (ACD) routing status of the conversation. */
    public long getRoutingStatus() {
        return getAcdSrStatus();
    }

    public boolean isClosed() {
        return isArchived() || isInactive();
    }

    public boolean isRelationChat() {
        return isRelation();
    }

    public boolean isPrivateChat() {
        // A conversation counts as private with at most two members: two members gives true, three
        // gives false.
        return isConversation() && getMembersCount() <= 2;
    }

    public boolean isGroupChat() {
        // Any binder that is neither a relation nor a private chat counts, including a plain board
        // without the conversation flag.
        return !isRelation() && !isPrivateChat();
    }

    /** The team this binder was shared with, or null. */
    public Team getTeam() {
        String team = getString("team_id");
        // A null or empty team_id gives null. Otherwise a new Team keyed by this binder's board id
        // is built on each call.
        if (team == null || team.isEmpty()) return null;
        Team t = new Team(getBoardId(), team);
        t.setTeamId(team);
        return t;
    }

    public boolean isChannel() {
        Room board = getBoard();
        return board != null && BinderUtil.isChannel(board);
    }

    // The meet editor's names for the meet's fields (app.jalvimex).
    public boolean isInProgress() {
        return isMeetInProgress();
    }

    public boolean isEnded() {
        return isMeetEnded();
    }

    /** The meet's own board, which holds its settings. */
    public String getBinderObjectId() {
        return getBoardId();
    }

    public boolean isRecurring() {
        return isRecurringMeet();
    }

    /** The series an occurrence was split off from (its original session key). */
    public String getSeriesId() {
        return getOriginalSessionKey();
    }

    /** Outsiders can be invited unless the meet is for the organization's members only. */
    public boolean canInviteExternal() {
        return !isInternalOnly();
    }

    public String getRepeatRule() {
        return getRrule();
    }

    public String getRRule() {
        return getRrule();
    }

    /** The occurrences taken out of the series; never null. */
    public String getMeetExDate() {
        String exdate = getExdate();
        return exdate == null ? "" : exdate;
    }

    public String getTopic() {
        return getMeetTopic();
    }

    public String getAgenda() {
        return getMeetAgenda();
    }

    public MeetingSettings getMeetSettings() {
        return getBoard();
    }

    public String getTimeZone() {
        return getMeetTimezone();
    }

    public long getRemindOffset() {
        // Both remind accessors give the same combined interval, -1 when neither interval is set.
        return getReminderInterval();
    }

    public long getRemindTime() {
        return getReminderInterval();
    }

    public boolean isInternalOnly() {
        // Internal-only is the is_private flag, so canInviteExternal is false exactly when the
        // binder is private.
        return isPrivate();
    }

    public boolean isApprovalRequired() {
        return isWaitingRoomEnabled();
    }

    public boolean isPasscodeRequired() {
        return isPasswordProtected();
    }
}
