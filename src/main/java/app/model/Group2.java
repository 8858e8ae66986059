/*
 * Represents a group (an org) whose feature flags come from three JSON strings stored on the
 * entity: group_tags, group_caps and group_settings. These are parsed into the tags, caps and
 * settings configs, and other flags are plain top-level fields. The many feature getters read one
 * config with a per-key default, so a missing key yields that default. A server subscription can
 * be opened by the constructor, by the first added listener, or again after a group id change. It
 * routes GROUP_* events into handleEvents2, which reparses the configs and notifies listeners,
 * while error responses reach listeners as onError.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.meet.SessionManager;
import app.meet.UserCapRepository;
import color.ColorUtils;
import com.belrazo.util.Log;

import app.core.ClientFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiClient;
import collection.CompactSet;
import util.JsonHelper;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

public class Group2 extends BinderEntity implements Parcelable {
    private static final String TAG = Group2.class.getSimpleName();
    /**
     * Shared by every instance. A negative value (the default -1) means no cap; otherwise
     * getEffectiveEditInterval limits the edit window to it, in the same unit as
     * content_editable_interval.
     */
    public static long editIntervalLimit = -1;

    /**
     * Boxed so that null means not yet read; the first read is cached and later changes to the
     * stored field are not seen.
     */
    private Long createdTime;
    /**
     * Remembered so that setGroupId resubscribes after an id change even when no subscription is
     * open at that moment.
     */
    private final boolean subscribeOnCreate;
    /**
     * Becomes true only when a GROUP_SUBSCRIBED event arrives, whereas subscriptionId is set as
     * soon as the request is sent, so a non-empty id with this false means the subscription is
     * pending.
     */
    private boolean subscribed;
    private String subscriptionId;
    /**
     * Callbacks always iterate a copy of this set, so a listener may add or remove listeners from
     * inside a callback.
     */
    private final Set<Listener> listeners = new CompactSet<>();

    final TagsConfig tags = new TagsConfig();
    final CapsConfig caps = new CapsConfig();
    final SettingsConfig settings = new SettingsConfig();
    /**
     * Lazily filled cache for getOrgDomain.
     */
    private AtomicReference<String> orgDomain = new AtomicReference<>(null);

    public interface Listener {
        /**
         * No-op by default, so listeners that only care about updates and errors need not
         * implement it.
         */
        default void onSubscribed() {
        }
        void onUpdated();
        void onError(int code, String message);
    }

    /**
     * Each instance is rebuilt from the single id string that writeToParcel writes.
     */
    public static final Creator<Group2> CREATOR = new Creator<Group2>() {
        @Override
        public Group2 createFromParcel(Parcel in) {
            return new Group2(in);
        }

        @Override
        public Group2[] newArray(int size) {
            return new Group2[size];
        }
    };

    /**
     * Goes through Group2(String), so the copy uses the default client and does not subscribe.
     */
    protected Group2(Parcel in) {
        this(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the id is written; configs, listeners and any subscription stay with the sender.
        dest.writeString(id);
    }

    public Group2(String groupId) {
        // Uses the default client and does not subscribe on creation.
        this(ClientFactory.getDefaultClient(), groupId, false);
    }

    public Group2(ApiClient apiClient, String groupId) {
        this(apiClient, groupId, false);
    }

    public Group2(ApiClient apiClient, String groupId, boolean subscribe) {
        super(apiClient, groupId, null);
        this.subscribeOnCreate = subscribe;
        // Configs are parsed from the current fields before any subscription, so the getters work
        // even if no event ever arrives; later events reparse them.
        this.tags.load(getGroupTags());
        this.caps.load(getGroupCaps());
        this.settings.load(getGroupSettings());

        if (subscribe) {
            subscribe();
        }
    }

    public void addListener(Listener listener) {
        if (listener == null) {
            return;
        }

        // A listener that is already in the set is not added again, and only the warning is
        // logged.
        if (listeners.add(listener)) {
            // When no subscription exists, the new listener starts one and is not called back
            // here; it hears onSubscribed when GROUP_SUBSCRIBED arrives.
            if (TextUtils.isEmpty(subscriptionId)) {
                subscribe();
                return;
            }

            Log.d(TAG, "subscribe(), count={}", listeners.size());
            // A listener joining an already confirmed subscription gets onSubscribed at once; if
            // confirmation is still pending, it gets the call with the event.
            if (subscribed) {
                listener.onSubscribed();
            }
        } else {
            Log.w(TAG, "subscribe failed, add listener error!");
        }
    }

    public void removeListener(Listener listener) {
        if (listener == null) {
            return;
        }
        // Removing the last listener keeps the subscription open; only clearListeners or an id
        // change ends it.
        listeners.remove(listener);
        if (!listeners.isEmpty()) {
            Log.d(TAG, "unsubscribe(), count={}", listeners.size());
        }
    }

    public void clearListeners() {
        if (!listeners.isEmpty()) {
            listeners.clear();
        }
        // Ends the server subscription even when no listeners were registered.
        if (!TextUtils.isEmpty(subscriptionId)) {
            unsubscribe();
        }
    }

    public String getGroupId() {
        String groupId = getString("id");
        // Falls back to the local id minus its three-character prefix when the stored "id" field
        // is empty and the id is anonymous, e.g. "AN_x1" gives "x1"; otherwise the stored value is
        // returned even if empty.
        return TextUtils.isEmpty(groupId) && isAnonymousId() ? id.substring(3) : groupId;
    }

    public void setGroupId(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return;
        }
        // Setting the current id again is a no-op, so an active subscription is not torn down and
        // reopened.
        if (groupId.equals(id)) {
            return;
        }

        // Checked before setId because the open subscription belongs to the old id; it is closed
        // first and then reopened for the new id.
        boolean hadSubscription = !TextUtils.isEmpty(subscriptionId);
        if (hadSubscription) {
            unsubscribe();
        }
        setId(groupId);
        if (hadSubscription || subscribeOnCreate) {
            subscribe();
        }
    }

    public String getName() {
        return getGroupName();
    }

    public String getGroupName() {
        return getString("name");
    }

    public long getCreatedTime() {
        if (createdTime == null) {
            createdTime = super.getLong("created_time");
        }
        return createdTime;
    }

    public final boolean isPasswordShowButtonEnabled() {
        return tags.getBoolean("Enable_Password_Show_Button", true);
    }

    public final boolean isSaveMeetingFiles() {
        return tags.getBoolean("save_meeting_files", true);
    }

    /** Days left of the org's plan (archived conversations are kept until then); 0 when none. */
    public long getRemainingDays() {
        return super.getLong("remaining_days");
    }

    public String getWebappId() {
        return getString("webapp_id");
    }

    public String getSupportEmail() {
        return getString("support_email");
    }

    public String getClientSupportEmail() {
        return getString("client_support_email");
    }

    public final String getOfficeHour() {
        return getString("office_hour");
    }

    public UserProfile getGuestRole() {
        try {
            String guestRole = getString("guest_role");
            // The guest role is stored as a JSON string; an empty or malformed value makes parsing
            // fail, which is logged and yields null.
            JSONObject obj = new JSONObject(guestRole);
            return UserProfile.fromData(new ResponseData(obj), false);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    public int getSubscriptionStatus() {
        return getInt("subscription_status");
    }

    public long getInvitationTokenLastUpdatedTime() {
        return getLong("invitation_token_last_updated_time");
    }

    public String getInvitationToken() {
        return getString("invitation_token");
    }

    public long getOrgDomainIntegrationSequence() {
        return super.getLong("org_domain_integration_sequence");
    }

    public String getOrgDomain() {
        // Re-reads the field while the cache is null or empty, so the domain is picked up once it
        // is present; after that it is never refreshed.
        if (TextUtils.isEmpty(orgDomain.get())) {
            orgDomain.set(getString("org_domain"));
        }
        return orgDomain.get();
    }

    /** Whether the org shows meet details (link, id, dial-in) to attendees; on unless turned off. */
    public boolean isMeetInfoEnabled() {
        return caps.getBoolean("enable_meet_info", true);
    }

    public boolean isGoogleSignInEnabled() {
        return caps.getBoolean("enable_google_sign_in", false);
    }

    public boolean isAppleSignInEnabled() {
        return caps.getBoolean("enable_apple_sign_in", false);
    }

    public boolean isGoogleLoginEnabled() {
        return isGoogleSignInEnabled();
    }

    public boolean isAppleLoginEnabled() {
        return isAppleSignInEnabled();
    }

    public boolean isPhoneLoginEnabled() {
        return caps.getBoolean("enable_phone_number_login", true);
    }

    public String getGroupSettings() {
        return getString("group_settings");
    }

    public String getGroupTags() {
        return getString("group_tags");
    }

    public String getGroupCaps() {
        return getString("group_caps");
    }

    public final long getUserBoardsAutoArchiveThreshold() {
        // Reads the settings JSON directly, so a missing or non-numeric value gives 0.
        return settings.json.optLong("user_boards_auto_archive_threshold", 0);
    }

    public final long getSessionTimeoutInterval() {
        long v = tags.getLong("Session_Timeout_Interval");
        // Out-of-range values count as unset: a negative value or one of 3000000 or more returns
        // 0. For example, 3600000 gives 0 and 1200000 is returned as is; a missing tag also reads
        // as 0.
        return (v < 0 || v >= 3000000) ? 0 : v;
    }

    public final String getWorkspaceTermSet() {
        return tags.getString("B_Term_Set_Workspace");
    }

    public final boolean fileUploadEnabled() {
        return tags.getBoolean("enable_file_upload", false);
    }

    public final boolean isMeetingRecordingMsgShown() {
        return tags.getBoolean("Show_Meeting_Recording_Msg", false);
    }

    public final long getClientSessionTimeout() {
        long v = tags.getLong("Session_Timeout_Client");
        // Same range clamp as getSessionTimeoutInterval.
        return (v < 0 || v >= 3000000) ? 0 : v;
    }

    public final String getTimezone() {
        return getString("timezone");
    }

    public final String getPromptLeaveMessage() {
        return getString("prompt_leave_message");
    }

    private boolean isAnonymousId() {
        // getGroupId strips this prefix when the stored id field is empty.
        return id != null && id.startsWith("AN_");
    }

    public OrgConfig newSession() {
        // A new OrgConfig is built on each call from the cached domain and the resolved group id.
        OrgConfig orgConfig = new OrgConfig(getOrgDomain(), getGroupId());
        //set confirm to the freemium flag
        orgConfig.setConfirmed(isFreemium());
        return orgConfig;
    }

    private void unsubscribe() {
        if (!TextUtils.isEmpty(subscriptionId)) {
            // The request carries the subscription id and the group id, and it is sent with no
            // response callback.
            final ApiRequest req = new ApiRequest("UNSUBSCRIBE_GROUP");
            req.setId(subscriptionId);
            req.setBinderId(id);

            Log.d(TAG, "unsubscribe(), request={}", req);
            apiClient.sendRequest(req, null);
            // Drops the client-side callback for this id after sending the request, then clears
            // both fields so that a later subscribe starts fresh.
            apiClient.unsubscribe(subscriptionId);

            subscriptionId = null;
            subscribed = false;
        }
    }

    private void subscribe() {
        // A new id is generated on every call and stored first, so subscriptionId is non-empty
        // from here on, even before the server confirms.
        subscriptionId = UUID.randomUUID().toString();
        // The callback is registered before the request is sent, so a response arriving right
        // after sending finds its handler.
        apiClient.subscribe(subscriptionId, new ApiClient.SubscribeCallback() {
            @Override
            public void onEvent(ApiResponse resp, String subId) {
                // Successful responses with data go to handleEvents2, and ERROR responses reach
                // listeners as onError; other statuses, and success without data, are ignored.
                if (resp.isSuccess()) {
                    ResponseData respData = resp.getData();
                    if (respData != null) {
                        handleEvents2(respData);
                    }
                } else if (resp.getStatus() == ApiResponse.Status.ERROR) {
                    notifyError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }

            @Override
            public void onSubscribeResponse(ApiResponse resp, String subId) {
                Log.d(TAG, "subscribe(), resp={}", resp);
                if (resp.isSuccess()) {
                    ResponseData respData = resp.getData();
                    if (respData != null) {
                        handleEvents2(respData);
                    }
                } else if (resp.getStatus() == ApiResponse.Status.ERROR) {
                    notifyError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });

        final ApiRequest req = new ApiRequest("SUBSCRIBE_GROUP");
        req.setId(subscriptionId);
        req.setSubscribe(true);
        req.setBinderId(id);

        Log.d(TAG, "subscribe(), request={}", req);
        apiClient.sendRequest(req);
    }

    private void handleEvents2(ResponseData respData) {
        // The flags gather over the whole batch, so the configs are reparsed and each listener is
        // called once, however many matching events arrive.
        boolean updated = false;
        boolean subscriptionChanged = false;
        for (ResponseData event : respData.getObjectList("event")) {
            String eventName = event.getString("name");
            Log.d(TAG, "handleEvents(), eventName={}", eventName);
            if ("GROUP_UPDATED".equals(eventName)) {
                updated = true;
            } else if ("GROUP_SUBSCRIBED".equals(eventName)) {
                subscribed = true;
                subscriptionChanged = true;
            } else if ("GROUP_PLAN_CODE_UPDATED".equals(eventName)) {
                // A plan code change only refreshes user capabilities; it does not mark the group
                // updated or notify listeners.
                UserCapRepository.getInstance().refreshSettings(null);
            } else {
                Log.i(TAG, "handleEvents(), unsupported event={}", eventName);
            }
        }

        if (updated || subscriptionChanged) {
            // Reparsing keeps a config's previous values when its field is empty or malformed,
            // because JsonConfig.load ignores such input.
            tags.load(getGroupTags());
            caps.load(getGroupCaps());
            settings.load(getGroupSettings());

            List<Listener> listenerList = new ArrayList<>(listeners);
            for (Listener listener : listenerList) {
                // When one batch carries both events, each listener gets onSubscribed before
                // onUpdated.
                if (subscriptionChanged) {
                    listener.onSubscribed();
                }
                if (updated) {
                    listener.onUpdated();
                }
            }
        }
    }

    private void notifyError(int errCode, String errMsg) {
        // Iterates a copy, as handleEvents2 does, so listeners may change the set while being
        // notified.
        List<Listener> listenerList = new ArrayList<>(listeners);
        for (Listener listener : listenerList) {
            listener.onError(errCode, errMsg);
        }
    }

    public final boolean isUserCreationDisabled() {
        return caps.getBoolean("disable_user_creation", false);
    }

    public final boolean isContactInfoExposedToClients() {
        return settings.getBoolean("expose_contact_info_to_clients", true);
    }

    public final boolean isClientContactInfoExposedToInternals() {
        return settings.getBoolean("expose_client_contact_info_to_internals", true);
    }

    public final boolean isDirectInvitationEnabled() {
        return caps.getBoolean("enable_direct_invitation", false);
    }

    /** Members other than the host may record meets. */
    public boolean isRecordingAllowed() {
        return isRecordingMeetingsEnabled();
    }

    /** Attendees are told a meet is being recorded. */
    public boolean isRecordingNoticeEnabled() {
        return tags.getBoolean("Enable_Recording_Notice", true);
    }

    /** The region the org is hosted in: "public" (the default), "internal" or "china". */
    private String getRegion() {
        String region = getString("region");
        return region == null || region.isEmpty() ? "public" : region;
    }

    public boolean isPublicRegion() {
        return "public".equals(getRegion());
    }

    public boolean isInternalRegion() {
        return "internal".equals(getRegion());
    }

    public boolean isChinaRegion() {
        return "china".equals(getRegion());
    }

    public final boolean isRecordingMeetingsEnabled() {
        return tags.getBoolean("Enable_Recording_Meetings", true);
    }

    public final boolean isMeetingFileShareAllowed() {
        // Enable file sharing in meeting by default.
        return tags.getBoolean("allow_meeting_filesharing", true);
    }

    public final boolean isHostPresenterChatInMeetEnabled() {
        // Enable chat in meeting for host and presenter by default.
        return tags.getBoolean("Enable_HostPresenterChat_In_Meet", true);
    }

    public final boolean isAttendeeChatInMeetEnabled() {
        // Enable chat in meeting for attendee by default.
        return tags.getBoolean("Enable_Attendee_Chat_In_Meet", true);
    }

    public final boolean isAttendeeAnnotateInMeetEnabled() {
        // Enable annotate in meeting for all by default.
        return tags.getBoolean("Enable_Attendee_Annotate_In_Meet", true);
    }

    public final boolean isPrivateMeetEnabled() {
        return settings.getBoolean("enable_private_meet", false);
    }

    public final boolean isPrivateMeetingEnabled() {
        return isPrivateMeetEnabled();
    }

    public final boolean isPasswordMeetingEnabled() {
        return isMeetPasswordEnabled();
    }

    /** Meets are private whoever hosts them. */
    public final boolean isOthersIndicatedHost() {
        return isPrivateMeetingEnabled();
    }

    /** Meets others start need a password. */
    public final boolean isOthersShared() {
        return isPasswordMeetingEnabled();
    }

    public final boolean isMeetRequestEnabled() {
        return tags.getBoolean("Enable_Meet_Request", true);
    }

    public final boolean hasPushPrivacy() {
        return caps.getBoolean("has_push_privacy", false);
    }

    public final boolean isIdleAlertEnabled() {
        return tags.getBoolean("Enable_Idle_Alert", false);
    }

    public final boolean isClientSelfSignupEnabled() {
        return settings.getBoolean("enable_client_self_signup", false);
    }

    public final boolean isClientDeleteAccountEnabled() {
        return caps.getBoolean("enable_client_delete_account", false);
    }

    /** The org keeps conversation content encrypted. */
    public final boolean isEncryptionEnabled() {
        return caps.getBoolean("enable_binder_encryption", false);
    }

    /** The org's plan offers locked conversations (a member list only the owner changes). */
    public final boolean isLockedBinderSupported() {
        return caps.getBoolean("locked_binder_supported", false);
    }

    /** The org has turned locked conversations on. */
    public final boolean isLockedBinderEnabled() {
        return caps.getBoolean("enable_locked_binder", false);
    }

    public final boolean isProfileLocked() {
        return caps.getBoolean("lock_client_profile", false);
    }

    public final boolean isProfileEditable() {
        return !isEditProfileDisabled();
    }

    public final boolean isEditProfileDisabled() {
        return caps.getBoolean("disable_edit_profile", false);
    }

    public final boolean isAccountLinkEnabled() {
        return settings.getBoolean("enable_account_link", false);
    }

    public final boolean isDeleteAccountEnabled() {
        return caps.getBoolean("enable_delete_account", false);
    }

    public final boolean isEnableForm() {
        return tags.getBoolean("Enable_Form", true);
    }

    public final boolean isFileRequestEnabled() {
        return tags.getBoolean("Enable_File_Request", true);
    }

    public final boolean isApiAcdAddFileShown() {
        return tags.getBoolean("API_Acd_Show_Add_File", true);
    }

    public final boolean isCallInClientPortalShown() {
        return tags.getBoolean("Show_Call_In_ClientPortal", false);
    }

    public final boolean isCalendarEnabled() {
        return tags.getBoolean("Enable_Calendar", true);
    }

    public final boolean isCallEnabled() {
        return tags.getBoolean("Enable_Call", true);
    }

    public final int getBrandingColor() {
        return ColorUtils.parseColor(tags.getString("B_Branding_Color"), 0);
    }

    public final int getBrandingColorDark() {
        return ColorUtils.parseColor(tags.getString("B_Branding_Color_Dark_Mode"), 0);
    }

    private long getContentEditableIntervalOrDefault() {
        // Without the key the 30-minute default applies; with a key whose value is not a number,
        // optLong yields -1.
        if (hasContentEditableInterval()) {
            return settings.json.optLong("content_editable_interval", -1);
        }
        return 1800000; // 30*60*1000: 30 minutes by default
    }

    public final long getEffectiveEditInterval() {
        long interval = getContentEditableIntervalOrDefault();
        // A negative limit means no cap, so the org's interval or the default is returned
        // unchanged.
        if (editIntervalLimit < 0) {
            return interval;
        }

        // With no org value, the limit replaces the default outright rather than being compared
        // with it, e.g. a limit of 3600000 gives 3600000 although the default is 1800000.
        if (!hasContentEditableInterval()) {
            return editIntervalLimit;
        }

        // When both are set, the smaller wins, e.g. a limit of 600000 with an org value of 1800000
        // gives 600000.
        return Math.min(editIntervalLimit, interval);
    }

    public final String getSessionServiceType() {
        return tags.getString("Session_Service_Type", "SERVICE_DEFAULT");
    }

    public final boolean isCbProxyEnabled() {
        return tags.getBoolean("enable_cb_proxy", false);
    }

    public final boolean isCustomizeLinkEnabled() {
        // disable by default.
        return tags.getBoolean("OrgConfig_Enable_Customize_Link", false);
    }

    public final boolean isOnlineBilling() {
        return caps.getBoolean("is_online_billing", false);
    }

    public boolean canScheduleMeet() {
        return getBoolean("can_schedule_meet");
    }

    public final boolean isScheduleMeetingEnabled() {
        return tags.getBoolean("UI_Enable_Schedule_Meeting", true);
    }

    public final boolean isFreemium() {
        return caps.getBoolean("is_freemium", false);
    }

    public final boolean isPhoneSignUpEnabled() {
        // Both caps flags must be on; either one alone returns false.
        return isPhoneNumberSignUpEnabled() && isPrimarySignUpPhoneNumber();
    }

    public final boolean hasAnyIntegration() {
        // Reads top-level fields, not the caps config.
        return hasWechatIntegration() || hasWhatsappIntegration() || hasLineIntegration();
    }

    public final boolean isApprovalEnabled() {
        return tags.getBoolean("Enable_Approval", true);
    }

    public final boolean isUserBehaviorLoggingEnabled() {
        return tags.getBoolean("Enable_User_Behavior_Logging", true);
    }

    public final boolean hasContentEditableInterval() {
        // Checks presence only, so a present but non-numeric value still counts and then reads as
        // -1.
        return settings.json.has("content_editable_interval");
    }

    public final boolean isMeetVideoShown() {
        return tags.getBoolean("Show_Meet_Video", true);
    }

    public final boolean isMeetShareScreenShown() {
        return tags.getBoolean("Show_Meet_Share_Screen", true);
    }

    public final boolean isMeetAudioShown() {
        return tags.getBoolean("Show_Meet_Audio", true);
    }

    public final boolean isAddFileShown() {
        return tags.getBoolean("Show_Add_File", true);
    }

    public final boolean isLinkPreviewShown() {
        return tags.getBoolean("Show_Previews_for_Links", true);
    }

    public final boolean isTodoShown() {
        return tags.getBoolean("Show_Todo", false);
    }

    public final boolean isInviteInMeetingShown() {
        return tags.getBoolean("UI_ShowInviteInMeeting", true);
    }

    public final boolean isQrCodeEnabled() {
        return tags.getBoolean("Enable_QRCode", true);
    }

    public final boolean isDocuSignEnabled() {
        return tags.getBoolean("Enable_DocuSign", false);
    }

    public final boolean isESignEnabled() {
        return tags.getBoolean("enable_e-sign", true);
    }

    public final boolean isCopyToEnabled() {
        return tags.getBoolean("enable_copy_to", true);
    }

    public final boolean isTermsPolicyHidden() {
        return tags.getBoolean("Hide_Terms_Policy", false);
    }

    /** The org whose templates a new portal of this app version starts with. */
    public final String getSharedTemplatesId(String version) {
        return tags.getString("Shared_Templates_" + version);
    }

    public final boolean isLogoHidden() {
        return isVendorLogoHidden();
    }

    public final boolean isOnPrem() {
        return tags.getBoolean("On_Prem", false);
    }

    public final boolean isTransactionShown() {
        return tags.getBoolean("Show_Transaction", false);
    }

    public final boolean isHelpSupportShown() {
        return tags.getBoolean("Show_Help_Support", true);
    }

    public final boolean isWelcomeMessageEnabled() {
        return tags.getBoolean("Enable_Welcome_Message", true);
    }

    public final boolean isVoiceMessageEnabled() {
        return tags.getBoolean("Enable_Voice_Message", true);
    }

    public final boolean isMeetLinkShown() {
        return tags.getBoolean("SHOW_MEET_LINK", true);
    }

    public final boolean isDeletedUserNameShown() {
        return tags.getBoolean("Show_Deleted_User_Name", true);
    }

    public final boolean isShareFileWarningEnabled() {
        return tags.getBoolean("Enable_Share_File_Warning", false);
    }

    public final boolean isNewCbEnabled() {
        return tags.getBoolean("Use_New_CB", false);
    }

    public final boolean isWeblinkUploadEnabled() {
        return tags.getBoolean("Enable_Weblink_Upload", true);
    }

    public final boolean isWorkspaceLinkEnabled() {
        return tags.getBoolean("Enable_Workspace_Link", true);
    }

    public final boolean isBinderEmailAddressShown() {
        return tags.getBoolean("Show_Binder_Email_Address", true);
    }

    public final boolean isTrustDevice2faEnabled() {
        return caps.getBoolean("enable_2fa_trust_device", true);
    }

    public final boolean isSecureTokenUrlEnabled() {
        return tags.getBoolean("Enable_Secure_Token_Url", true);
    }

    public final boolean isConversationEmailAddressForClientEnabled() {
        return tags.getBoolean("Enable_Conversation_Email_Address_for_Client", true);
    }

    public boolean isOooBackupUserEnabled() {
        return tags.getBoolean("OOO_Mandate_Backup_User", false);
    }

    public final boolean isRecordingOnStart() {
        return tags.getBoolean("START_WITH_RECORDING", false);
    }

    public final boolean isAnyoneStartRecordingEnabled() {
        return tags.getBoolean("enable_anyone_start_recording", false);
    }

    public final boolean isMeetPasswordEnabled() {
        return settings.getBoolean("enable_meet_password", false);
    }

    public final boolean hasMeetAutoRecordingSetting() {
        // Lets callers tell an explicit false from a missing key, both of which
        // isMeetAutoRecordingEnabled reports as false.
        return settings.has("enable_meet_auto_recording");
    }

    public final boolean isMeetAutoRecordingEnabled() {
        return settings.getBoolean("enable_meet_auto_recording", false);
    }

    public final boolean isDigestEmailEnabled() {
        return settings.getBoolean("enable_digest_email", false);
    }

    public final boolean isVcfEnabled() {
        return tags.getBoolean("Enable_VCF", true);
    }

    public final boolean isAcdEnabled() {
        return caps.getBoolean("enable_acd", false);
    }

    public final boolean isEmailVerificationIgnored() {
        return caps.getBoolean("ignore_email_verification", false);
    }

    public final boolean isInternalDisplayIdEditable() {
        return tags.getBoolean("Allow_Edit_Internal_Display_ID", false);
    }

    public final boolean isClientDisplayIdEditable() {
        return tags.getBoolean("Allow_Edit_Client_Display_ID", false);
    }

    public final boolean isAcknowledgementEnabled() {
        // Enable acknowledgement feature in binder by default.
        return tags.getBoolean("Enable_Acknowledgement", true);
    }

    public boolean isProEnabled() {
        return settings.getBoolean("enable_pro", false);
    }

    public boolean isArchiveEnabled() {
        return settings.getBoolean("enable_archive", true);
    }

    public boolean isSearchBarHidden() {
        return settings.getBoolean("hide_timeline_search", false);
    }

    public boolean isClientGroupEnabled() {
        return settings.getBoolean("enable_client_group", false);
    }

    @Deprecated
    public final boolean isLegacyOptionEnabled() {
        return false;
    }

    public final boolean isVendorLogoHidden() {
        return caps.getBoolean("hide_belrazo_logo", false);
    }

    public final boolean isInternalPersonalInfoEditable() {
        // No limit by default.
        return tags.getBoolean("Allow_Edit_Internal_Personal_Info", true);
    }

    public final boolean isServiceRequestEnabled() {
        return caps.getBoolean("enable_service_request", false);
    }

    public final boolean isPhoneNumberSignUpEnabled() {
        return caps.getBoolean("enable_phone_number_sign_up", false);
    }

    public final boolean isPrimarySignUpPhoneNumber() {
        return caps.getBoolean("primary_sign_up_phone_number", false);
    }

    public final boolean isClientNameEditingDisabled() {
        // False by default.
        return tags.getBoolean("Disable_Editing_Client_Name", false);
    }

    public final boolean isCreateCollaboratorConversationDisabled() {
        // False by default.
        return tags.getBoolean("Disable_Create_Collaborator_Conversation", false);
    }

    public final boolean isActionEntriesHidden() {
        // False by default.
        return tags.getBoolean("Hide_Action_Entries", false);
    }

    public final boolean isContentLibraryEnabled() {
        // Enabled by default.
        return settings.getBoolean("enable_content_library", true);
    }

    public final boolean isJumioEnabled() {
        // False by default.
        return tags.getBoolean("Enable_Jumio", false);
    }

    public final boolean isPresenceStatusEnabled() {
        // True by default.
        return tags.getBoolean("Enable_Presence_Status", true);
    }

    public final boolean isClientNotificationSettingsEnabled() {
        // True by default.
        return tags.getBoolean("Enable_Client_Notification_Settings", true);
    }

    public final boolean isFormEnabled() {
        return tags.getBoolean("Enable_Form", true);
    }

    public final boolean isTeamHiddenInDashboard() {
        return tags.getBoolean("hide_team_in_dashboard", false);
    }

    public boolean isAdmin() {
        return isOrgAdmin();
    }

    /** The account-link settings row (the profile's link B). */
    public final boolean isLinkBEnabled() {
        return isAccountLinkEnabled();
    }

    public final boolean isEditEnabled() {
        return isProfileEditable();
    }

    /** Whether the signed-in user administers this org. */
    public boolean isOrgAdmin() {
        User me = SessionManager.getInstance().getCurrentUser();
        // Depends on the session's current user rather than on this group's data, and is false
        // when no user is signed in.
        return me != null && me.isOrgAdmin();
    }

    public boolean isBrowserOpenJwtEnabled() {
        return settings.getBoolean("use_browser_open_jwt", false);
    }

    public final boolean isChannelSubscriptionEnabled() {
        return caps.getBoolean("enable_channel_subscription", false);
    }

    public boolean hasWechatIntegration() {
        return getBoolean("has_wechat_integration");
    }

    public boolean hasWhatsappIntegration() {
        return getBoolean("has_whatsapp_integration");
    }

    public boolean hasLineIntegration() {
        return getBoolean("has_line_integration");
    }

    public boolean isFlowTemplateLibraryEnabled() {
        return settings.getBoolean("enable_flow_template_library", false);
    }

    public final boolean isMeetRecordingSharingEnabled() {
        // Inverts a disable flag, so sharing is on unless the setting is present and true.
        return !settings.getBoolean("disable_meet_recording_sharing", false);
    }

    public final String getSharedTemplateId(String version){
        // Supports two tag formats: a JSON array of {version, orgID} objects under
        // Shared_Templates_IDs, or a single id under Shared_Templates_ID, which is used when the
        // array tag is empty.
        String templateIsMap = tags.getString("Shared_Templates_IDs");
        if(TextUtils.isEmpty(templateIsMap)){
            return tags.getString("Shared_Templates_ID");
        }else{
            try{
                JSONArray jsonArray = new JSONArray(templateIsMap);
                JSONObject result = null;
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Entries that are not objects are skipped.
                    JSONObject object = jsonArray.optJSONObject(i);
                    if(object != null){
                        String ver = object.optString("version");
                        // Versions are compared as strings with compareTo, character by character.
                        // Example: entries "7.1" and "7.3" with "7.2" requested pick "7.1", and an
                        // exact "7.2" entry would end the loop at once.
                        if(ver.compareTo(version) == 0){
                            result = object;
                            break;
                        }else if(ver.compareTo(version) < 0){
                            // keep the highest version below the requested one
                            if(result == null || ver.compareTo(result.optString("version")) > 0){
                                result = object;
                            }
                        }
                    }
                }
                // When neither an exact nor a lower version is found, or when the JSON is
                // malformed, the single-id tag is returned.
                if(result != null){
                    return result.optString("orgID");
                }else{
                    return tags.getString("Shared_Templates_ID");
                }
            }catch (JSONException e){
                return tags.getString("Shared_Templates_ID");
            }
        }
    }

    public final String getMainWhiteSquareLogoUrl(){
        String domain = getOrgDomain();
        String logo = tags.getString("Main_White_Square_Logo");
        if(TextUtils.isEmpty(domain) || TextUtils.isEmpty(logo)){
            return null;
        }
        return String.format("https://%s/%s",domain,logo);
    }

    public String getOrgUrl(){
        String domain = getOrgDomain();
        // Builds the same URL shape as getMainWhiteSquareLogoUrl, but from the color square logo
        // tag.
        String logo = getMainColorSquareLogo();
        if(TextUtils.isEmpty(domain) || TextUtils.isEmpty(logo)){
            return null;
        }
        return String.format("https://%s/%s",domain,logo);
    }

    public final String getMainColorRectangleLogoLeft(){
        return tags.getString("Main_Color_Rectangle_Logo_Left");
    }

    public final String getMainColorSquareLogo(){
        return tags.getString("Main_Color_Square_Logo");
    }

    public final String getMainWhiteRectangleLogo(){
        return tags.getString("Main_White_Rectangle_Logo");
    }

    public final String getMainColorRectangleLogo(){
        return tags.getString("Main_Color_Rectangle_Logo");
    }

    public final String getPoweredByWhiteLogo(){
        return tags.getString("White_Logo_Belrazo_Powerby");
    }

    public final String getVendorLogoUrl(){
        return tags.getString("Belrazo_Logo_Url");
    }

    public String getSharedContentLibraryGroupId(){
        return getString("shared_content_library_group_id");
    }

    public final String getOrgBrandName(){
        return tags.getString("OrgConfig_BrandName");
    }

    public final String getBrandNameOrName() {
        return getDisplayName();
    }

    public String getDomain() {
        return getOrgDomain();
    }

    public final String getDisplayName(){
        String brandName = getOrgBrandName();
        // The brand name tag wins over the group name whenever it is non-empty.
        return TextUtils.isEmpty(brandName) ? getGroupName() : brandName;
    }

    public final String getCustomizeLinkLabel(){
        return tags.getString("OrgConfig_Customize_Link_Label");
    }

    public final String getCustomizeLink(){
        return tags.getString("OrgConfig_Customize_Link");
    }

    public final String getTimezoneOrDefault(){
        String tz = getTimezone();
        // Falls back to a fixed zone id when the field is empty.
        return TextUtils.isEmpty(tz) ? "America/Los_Angeles" : tz;
    }

    public final String getClientSectionTitle(){
        String title = tags.getString("Client_Portal_Direct_Conversation_Section_title");
        // When the tag is empty, the "your_team" key is returned in place of a title.
        return TextUtils.isEmpty(title) ? "your_team" : title;
    }

    // Tag values are stored as "1"/"0" strings
    static final class TagsConfig extends JsonConfig {
        @Override
        protected final boolean getBoolean(String key, boolean defaultValue) {
            // getString returns an empty string for a missing key, which takes the default. Any
            // other value besides "1" or "0", such as a JSON true read as "true", also gives the
            // default.
            String value = getString(key);
            if (TextUtils.isEmpty(value)) {
                return defaultValue;
            }
            if ("1".equals(value)) {
                return true;
            }
            if ("0".equals(value)) {
                return false;
            }
            return defaultValue;
        }

        TagsConfig() {
            super();
        }
    }

    /**
     * Caps and settings keep JsonConfig's plain optBoolean parsing, so a "1" string there gives
     * the default rather than true.
     */
    static final class CapsConfig extends JsonConfig {
        CapsConfig() {
            super();
        }
    }

    static final class SettingsConfig extends JsonConfig {
        SettingsConfig() {
            super();
        }
    }

    private static class JsonConfig {
        /**
         * Starts as an empty object, so every getter returns its default until a load succeeds.
         */
        protected JSONObject json = JsonHelper.newObject();

        /**
         * An empty or unparsable string leaves the current object in place, so a reload never
         * clears values that were parsed earlier.
         */
        final void load(String value) {
            if (TextUtils.isEmpty(value)) {
                return;
            }
            try {
                json = new JSONObject(value);
            } catch (Exception e) {
                Log.w(Group2.TAG, "Invalid tags[{}]", value);
            }
        }

        final void setJson(JSONObject json) {
            this.json = json;
        }

        protected boolean getBoolean(String key, boolean defaultValue) {
            return json.optBoolean(key, defaultValue);
        }

        protected long getLong(String key) {
            // optLong gives 0 for a missing or non-numeric key, which the timeout getters treat as
            // unset.
            return json.optLong(key);
        }

        final String getString(String key) {
            // Returns an empty string, not null, for a missing key, which TagsConfig.getBoolean
            // and the empty checks rely on.
            return json.optString(key);
        }

        final String getString(String key, String defaultValue) {
            return json.optString(key, defaultValue);
        }

        protected boolean has(String key) {
            return json.has(key);
        }
    }

    /** Whether new internal users are shown the get-started guide. */
    public boolean isGetStartedEnabled() {
        return getBoolean("get_started_enabled");
    }

    /** The org signs its people in through its identity provider (SSO). */
    public boolean isSsoEnabled() {
        // Any non-empty identity provider id counts; its value is not checked.
        return !TextUtils.isEmpty(getString("idp_id"));
    }

    /** The org's config (portal domain, org id, freemium). */
    public OrgConfig getOrgConfig() {
        // Builds a new config on each call, exactly as newSession does.
        return newSession();
    }
}
