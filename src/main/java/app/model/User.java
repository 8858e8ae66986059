package app.model;

import android.text.TextUtils;

import app.core.ClientFactory;
import app.meet.BrandingSourceImpl;
import app.meet.PresenceApi;
import app.meet.SessionManager;

import app.callback.LoadCallback;

import textutil.CjkUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

public class User extends Item implements Participant {

    /**
     * The type of user represented as an int, cached after the first lookup.
     */
    private int userTypeValue = -1;

    /**
     * Callback.
     */
    private PresenceApi.PresenceStatus callback;

    /**
     * Request id of the pending default avatar request, if any.
     */
    private String pendingAvatarId;

    private String sessionKey;

    /**
     * Holds the member type in a cache.
     */
    private int memberTypeCache = -1;

    /**
     * Second cache of user_type used by getUserTypeCode; -1 means not yet read.
     */
    private int userTypeCache = -1;

    /**
     * Stays -1 until setDisplaySequence is called.
     */
    private int displaySequence = -1;

    /**
     * Null until getCreatedTime first reads created_time.
     */
    private Long createdTimeCache;

    /**
     * The uid of user used as identifier for that user.
     */
    private String userId;

    /**
     * The profile of user.
     */
    private UserProfile profile;

    /**
     * Caches whether this user entity is myself.
     */
    private Boolean isMyselfCache;

    /**
     * Caches the value of has social
     */
    private Boolean hasSocialCache;

    /**
     * convert first name and last name to display name according to the Asian name format.
     */
    private String buildDisplayName() {
        // First and last name win over the name field, which wins over the email; if all are empty
        // the result is an empty string, never null.
        String fn = getFirstName();
        String ln = getLastName();
        String firstLast;

        if (TextUtils.isEmpty(fn) && TextUtils.isEmpty(ln)) {
            firstLast = getName();
            if (TextUtils.isEmpty(firstLast)) {
                firstLast = getEmail();
                if (firstLast == null) {
                    firstLast = "";
                }
            }
        } else if (TextUtils.isEmpty(fn)) {
            firstLast = ln;
        } else if (TextUtils.isEmpty(ln)) {
            firstLast = fn;
        } else if (CjkUtils.isCjk(ln.charAt(0))) {
            firstLast = ln + fn;
        } else {
            firstLast = fn + " " + ln;
        }
        // Trimming drops any spaces carried in from the stored fields.
        return firstLast.trim();
    }

    /**
     * default constructor.
     */
    public User() {

    }

    /**
     * constructor
     *
     * @param id the record id
     */
    public User(String id, String objectId) {
        super(id, objectId);
    }

    /**
     * get the member type.
     */
    public int getMemberType() {
        // A -1 stored in member_type looks like an unread cache, so it is read again on every
        // call.
        if (memberTypeCache == -1) {
            memberTypeCache = super.getInt("member_type");
        }
        return memberTypeCache;
    }

    /**
     * get the uid of the user.
     */
    public String getUserId() {
        // An empty user id is read again on each call; a non-empty one is kept until the object is
        // discarded.
        if (TextUtils.isEmpty(userId)) {
            userId = getString("user_id");
            // A user read as its own object (not an item of another object) is that object.
            if (TextUtils.isEmpty(userId) && (TextUtils.isEmpty(getId()) || TextUtils.equals(getId(), getObjectId()))) {
                userId = getObjectId();
            }
        }
        return userId;
    }

    /**
     * get the user type.
     */
    public int getUserTypeValue() {
        // Any negative value counts as unread here, so a stored negative user type is read again
        // on every call.
        if (userTypeValue < 0) {
            userTypeValue = getInt("user_type");
        }
        return userTypeValue;
    }

    /**
     * check if user has social.
     */
    public boolean hasSocial() {
        // Once read, the flag is kept and later changes to has_social are not seen by this object.
        if (hasSocialCache == null) {
            hasSocialCache = getBoolean("has_social");
        }
        return hasSocialCache;
    }

    public void loadDefaultAvatar(final String picAccess, final DownloadCallback callback) {
        // Only one default avatar request is in flight at a time: while an id is pending, further
        // calls send nothing.
        if (!TextUtils.isEmpty(pendingAvatarId)) {
            return;
        }

        ApiRequest request = new ApiRequest("GET_DEFAULT_AVATAR");
        pendingAvatarId = UUID.randomUUID().toString();
        request.setRequestId(pendingAvatarId);
        request.setTargetId(mApiClient.getTargetId());
        request.addParam("initials", picAccess);

        LoadCallback lc = new LoadCallback("default_avatar", callback) {
            @Override
            public void onResponse(ApiResponse resp, String url) {
                // The pending id is cleared only on a completed response; until then every later
                // call returns early.
                super.onResponse(resp, url);
                if (resp.isCompleted()) {
                    pendingAvatarId = null;
                }
            }
        };
        mApiClient.send(request, lc);
    }

    /*
     * Perform a preliminary check on if the user id is valid or not, by checking to see if this
     * is in the placeholder variable format, and discarding it if it is.
     *
     */
    public boolean isPlaceholderId() {
        final String id = getUserId();
        // An id in the form "${...}", such as "${user_id}", counts as a placeholder.
        return id != null && id.startsWith("${") && id.endsWith("}");
    }

    public void loadPicture(DownloadCallback callback) {
        super.downloadResource("picture", UUID.randomUUID().toString(), new LoadCallback("picture", callback) {
            @Override
            public void onResponse(ApiResponse response, String url) {
                super.onResponse(response, url);
                if (response.isCompleted()) {
                }
            }
        });
    }

    public void loadPicture2x(DownloadCallback callback) {
        super.downloadResource("picture2x", UUID.randomUUID().toString(), new LoadCallback("picture2x", callback) {
            @Override
            public void onResponse(ApiResponse response, String url) {
                super.onResponse(response, url);
                if (response.isCompleted()) {
                }
            }
        });
    }

    public void loadPicture4x(DownloadCallback callback) {
        super.downloadResource("picture4x", UUID.randomUUID().toString(), new LoadCallback("picture4x", callback) {
            @Override
            public void onResponse(ApiResponse resp, String url) {
                super.onResponse(resp, url);
                if (resp.isCompleted()) {
                }
            }
        });
    }

    public List<Team> getClientTeams() {
        // The result is never null; with no ids it is empty, and each team carries only its id.
        List<String> ids = super.getList("client_team_ids");
        ArrayList<Team> cts = new ArrayList<>();
        if (ids != null && ids.size() > 0) {
            Iterator<String> st = ids.iterator();
            while (st.hasNext()) {
                UserTeam team = new UserTeam();
                team.setId(st.next());
                cts.add(team);
            }
        }
        return cts;
    }

    public long getCreatedTime() {
        // Null means not yet read; after the first call the stored time is not read again.
        if (createdTimeCache == null) {
            createdTimeCache = getLong("created_time");
        }
        return createdTimeCache;
    }

    public boolean isSelf() {
        return isMyself();
    }

    public boolean isMe() {
        return isMyself();
    }

    public boolean isCurrentUser() {
        return isMyself();
    }

    public boolean isMyself2() {
        // Cached after the first read, like the other flags; getUserGroupId and getOrgDisplayName
        // depend on it.
        if (isMyselfCache == null) {
            // The service flags the signed-in user's own entries; an entry it didn't flag is still
            // the signed-in user when the ids match.
            isMyselfCache = getBoolean("is_myself") || isMyself();
        }
        return isMyselfCache;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class match keeps equality symmetric with subclasses, and both the base fields and
        // the user id must match.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        User user = (User) obj;
        return Objects.equals(getUserId(), user.getUserId());
    }

    public String getUserGroupId() {
        // For the signed-in user the group id comes from the session rather than from the stored
        // record.
        if (isMyself2()) {
            return SessionManager.getInstance().getUserGroupId();
        } else {
            return super.getString("user_group_id");
        }
    }

    public int getUserType() {
        return getUserTypeValue();
    }

    public boolean isClient() {
        return getBoolean("is_client");
    }

    public boolean isActive() {
        return getBoolean("is_active");
    }

    public int getUserTypeCode() {
        // This caches user_type apart from userTypeValue, with -1 as its unread marker; both read
        // the same field.
        if (userTypeCache == -1) {
            userTypeCache = super.getInt("user_type");
        }
        return userTypeCache;
    }

    public String getDefaultAvatarContent(String name) {
        final StringBuilder svgBuilder = new StringBuilder();
        ApiRequest req = new ApiRequest("GET_DEFAULT_AVATAR");
        req.setRequestId(UUID.randomUUID().toString());
        req.setTargetId(mApiClient.getTargetId());
        req.addParam("initials", name);

        DownloadCallback cbk = new DownloadCallback() {
            @Override
            public void onProgress(String s, long l, long l1) {
            }

            @Override
            public void onCompleted(String s, final String avatar) {
                svgBuilder.append(avatar);
            }

            @Override
            public void onError(String s, int i, String e) {
            }
        };
        LoadCallback lc = new LoadCallback("default_avatar", cbk);
        mApiClient.send(req, lc);
        return svgBuilder.toString();
    }

    public String getOrgDisplayName() {
        BrandingSourceImpl src = new BrandingSourceImpl();
        // The brand name is read and the source closed before use; a non-empty brand name
        // overrides every group name.
        String orgName = src.getString("OrgConfig_BrandName", null);
        src.close();
        if (!TextUtils.isEmpty(orgName)) {
            return orgName;
        } else if (isMyself2() || getUserGroupId().equals(SessionManager.getInstance().getUserGroupId())) {
            return SessionManager.getInstance().getUserGroupName();
        } else {
            return super.getString("user_group_name");
        }
    }

    public String getTimezone() {
        return super.getString("timezone");
    }

    public UserProfile getProfile() {
        return profile;
    }

    public String getWorkPhoneNumber() {
        return super.getString("work_phone_number");
    }

    public boolean hasLanguage() {
        return super.getBoolean("has_language");
    }

    public boolean hasPassword() {
        return getBoolean("has_password");
    }

    public boolean hasPicture() {
        return getBoolean("has_picture");
    }

    public boolean isRestrictedUser() {
        return getUserTypeCode() == 100;
    }

    public boolean isGuestAccount() {
        return false;
    }

    /** Set while the user is drawn in a cover (avatar group) rather than a list row. */
    public void setCoverMode(boolean on) {
    }

    public boolean isExternalUser() {
        return !isInternal();
    }

    public boolean isClientUser() {
        return isRestrictedUser();
    }

    /** Internal people (not service accounts) see their own profile as the detail screen. */
    public boolean isProfileDetailUser() {
        return !isRestrictedUser() && !isServiceAccount();
    }

    public boolean isUnavailable() {
        return isDisabled() || isDeleted();
    }

    public boolean isDisabled() {
        return super.getBoolean("is_disabled");
    }

    /** The time now, as the user's session counts it. */
    public long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public boolean isServiceAccount() {
        return getUserTypeValue() == 120;
    }

    public boolean isStandardUser() {
        return getUserTypeValue() == 0;
    }

    public boolean isTrialAccount() {
        return false;
    }

    public boolean isOrgAdmin() {
        return getBoolean("is_org_admin");
    }

    public boolean isAdminUser() {
        return getUserTypeValue() == 90;
    }

    public void setCallback(PresenceApi.PresenceStatus cb) {
        callback = cb;
    }

    public void setDisplaySequence(int value) {
        displaySequence = value;
    }

    public void setSessionKey(String s) {
        sessionKey = s;
    }

    public boolean isDigestEmailEnabled() {
        return getBoolean("enable_digest_email");
    }

    public void setProfile(UserProfile profile) {
        this.profile = profile;
    }

    public long getActionAccessedTime() {
        return getLong("action_accessed_time");
    }

    public String getDisplayEmail() {
        return super.getString("display_email");
    }

    public String getDisplayId() {
        return getString("display_id");
    }

    public String getDisplayPhoneNumber() {
        return super.getString("display_phone_number");
    }

    public String getExtensionPhoneNumber() {
        return super.getString("extension_phone_number");
    }

    public String getFirstName() {
        return super.getString("first_name");
    }

    public String getTitle() {
        return super.getString("title");
    }

    @Override
    public int hashCode() {
        // Combines the same parts equals compares, so equal users hash alike.
        return Objects.hash(super.hashCode(), getUserId());
    }

    public String getLastName() {
        return super.getString("last_name");
    }

    public String getEmail() {
        return super.getString("email");
    }

    public String getUniqueId() {
        return super.getString("unique_id");
    }

    public String getDisplayName() {
        return buildDisplayName();
    }

    public String getPhoneNumber() {
        return super.getString("phone_number");
    }

    public boolean isDeleted() {
        return getBoolean("is_deleted");
    }

    /** Org users; clients (user type 100) are not. */
    public boolean isEnterpriseUser() {
        return !isRestrictedUser();
    }

    public boolean hasAvatar() {
        return !TextUtils.isEmpty(getPicture());
    }

    // avatar sizes: small is picture, normal picture2x, large picture4x
    public String getSmallAvatarPath() {
        return getPicture();
    }

    public String getAvatarPath() {
        return getPicture2x();
    }

    public String getLargeAvatarPath() {
        return getPicture4x();
    }

    public String getInitialsAvatarPath(String initials) {
        return "initials/" + initials;
    }

    public void downloadSmallAvatar(DownloadCallback callback) {
        loadPicture(callback);
    }

    public void downloadAvatar(DownloadCallback callback) {
        loadPicture2x(callback);
    }

    public void downloadLargeAvatar(DownloadCallback callback) {
        loadPicture4x(callback);
    }

    public void downloadInitialsAvatar(String initials, DownloadCallback callback) {
        loadDefaultAvatar(initials, callback);
    }

    public String getMediumAvatarPath() {
        return getPicture2x();
    }

    // cover loaders: download is the large avatar, downloadMedium and downloadSmall the others
    public void download(DownloadCallback callback) {
        loadPicture4x(callback);
    }

    public void downloadMedium(DownloadCallback callback) {
        loadPicture2x(callback);
    }

    public void downloadSmall(DownloadCallback callback) {
        loadPicture(callback);
    }

    /** An org user (not a client). */
    /** The org holds the user to one meeting vendor (no vendor choice on the scheduler). */
    /** A user who reaches people through social channels (a pick of such a contact makes a channel). */
    public boolean isMeet() {
        return getBoolean("is_meet");
    }

    public boolean isMeetVendorFixed() {
        return getBoolean("meet_vendor_fixed");
    }

    /** The user's meetings go through Zoom. */
    public boolean isZoomEnabled() {
        return getBoolean("zoom_enabled");
    }

    public boolean isInternal() {
        return !isRestrictedUser();
    }

    /** The user's presence status (100 available ... 400 out of office). */
    public int getStatus() {
        return getInt("presence_status");
    }

    public boolean isPlaceholder() {
        return getBoolean("is_placeholder");
    }

    public String getPicture() {
        return super.getString("picture");
    }

    public String getPicture2x() {
        return super.getString("picture2x");
    }

    public String getPicture4x() {
        return super.getString("picture4x");
    }

    public long getPictureSequence() {
        return super.getLong("picture_sequence");
    }

    @Override
    public String toString() {
        return "EntityBase{" +
                "mId='" + mId + '\'' +
                ", mObjectId='" + mObjectId + '\'' +
                '}';
    }

    public int getDisplaySequence() {
        return displaySequence;
    }

    public int getDisplaySequenceValue() {
        return displaySequence;
    }

    public String getName() {
        return getString("name");
    }

    public long getRevision() {
        return super.getLong("revision");
    }

    public long getSequence() {
        return getLong("sequence");
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getGroupId() {
        return super.getString("group_id");
    }

    /** Whether this is the signed-in user. */
    public boolean isMyself() {
        String userId = getUserId();
        // The entity may hold the client it was made with; the signed-in session's client decides too.
        return !TextUtils.isEmpty(userId) && (TextUtils.equals(userId, apiClient.getUserId())
                || TextUtils.equals(userId, ClientFactory.getApiClient().getUserId()));
    }

    /** The access token that came with this user, if any (kept on this instance). */
    public String getToken() {
        return getString("token");
    }

    public void setToken(String token) {
        put("token", token);
    }

    public boolean isDeactivated() {
        return getBoolean("is_deactivated");
    }


    /** Owner of the organization. */
    public boolean isOwner() {
        return getInt("role") == 300 || getBoolean("is_owner");
    }

    /** An assignee still given by a role, nobody assigned to it yet. */
    public boolean isUnassigned() {
        return isRole();
    }

    public String getJobTitle() {
        return getTitle();
    }

    /** Whether the user gets due-date reminders (on unless they turned them off). */
    public boolean isReminderEnabled() {
        return !getBoolean("reminder_disabled");
    }

    /** A workflow role placeholder ("${role}") rather than a person. */
    public boolean isRole() {
        String id = getUserId();
        return id != null && id.startsWith("${");
    }
    public void setPresence(int status) {
        put("presence_status", status);
    }
}
