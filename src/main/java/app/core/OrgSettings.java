package app.core;

import app.meet.SessionManager;
import app.model.SigneeInfo;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Switches of the org's settings (kept as JSON on the org): meetings, recording, and the server
 * configuration.
 */
public final class OrgSettings {
    private final JSONObject json;

    /** The brand the app shows (its name). */
    public OrgSettings getBrandInfo() {
        return this;
    }

    public String getName() {
        return json.optString("brand_name", "");
    }

    public OrgSettings(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public boolean isEnabled(String key) {
        return json.optBoolean(key, false);
    }

    /** Files may be shared into the app from other apps unless the org turns it off. */
    public boolean isFileShareEnabled() {
        return json.optBoolean("file_share_enabled", true);
    }

    /** Whoever turns out-of-office on must name a backup user. */
    public boolean isBackupUserRequired() {
        return json.optBoolean("ooo_backup_user_required", false);
    }

    /** Meetings are on unless the org turns them off. */
    public boolean isMeetEnabled() {
        return json.optBoolean("meet_enabled", true);
    }

    public boolean isMeetingEnabled() {
        return isMeetEnabled();
    }

    /** Whether the org lets its members hold meetings. */
    public boolean isMeetingAllowed() {
        return isMeetEnabled();
    }

    /** Standard users start actions from the org's content library. */
    public boolean isContentLibraryEnabled() {
        return json.optBoolean("content_library_enabled", false);
    }

    /** Standard users act as the org's admins on conversations they don't own. */
    public boolean isFeatureEnabled() {
        return json.optBoolean("admin_features_enabled", false);
    }

    /** Whether the org uses transactions (approvals, forms, file requests ...). */
    public boolean isTransactionEnabled() {
        return json.optBoolean("transaction_enabled", true);
    }

    /** Members other than the owner may reassign an action's assignees. */
    public boolean isReassignEnabled() {
        return json.optBoolean("reassign_enabled", true);
    }

    /** Assignees act on flow actions from the flow's conversation too. */
    public boolean isFlowActionEnabled() {
        return json.optBoolean("flow_action_enabled", true);
    }

    /** Whether the org uses flows (workflows). */
    public boolean isFlowEnabled() {
        return json.optBoolean("flow_enabled", false);
    }

    /** Client users see projects as a portal. */
    public boolean isShowAsPortal() {
        return json.optBoolean("show_as_portal", false);
    }

    /** Text that follows the dial-in number in meeting invitations (a PIN prompt, say). */
    public String getDialInSuffix() {
        return json.optString("dial_in_suffix", "");
    }

    /** The org's dial-in numbers for meets: label, number, and which one is the default. */
    public List<SigneeInfo> getDialInNumbers() {
        List<SigneeInfo> numbers = new ArrayList<>();
        JSONArray list = json.optJSONArray("dial_in_numbers");
        if (list == null) return numbers;
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null) continue;
            SigneeInfo info = new SigneeInfo();
            info.setLabel(o.optString("label"));
            info.setNumber(o.optString("number"));
            info.setDefault(o.optBoolean("is_default", i == 0));
            numbers.add(info);
        }
        return numbers;
    }

    /** The server the org is served from. */
    public OrgSettings getServer() {
        return this;
    }

    public String getBaseUrl() {
        return SessionManager.getInstance().getServerUrl();
    }

    /** The terms of service page of the portal. */
    public String getTermsUrl() {
        return json.optString("terms_url", getBaseUrl() + "/terms");
    }

    /** The privacy policy page of the portal. */
    public String getPrivacyUrl() {
        return json.optString("privacy_url", getBaseUrl() + "/privacy");
    }

    public boolean isSmsEnabled() {
        return json.optBoolean("sms_enabled", true);
    }

    /** Whether the org lets its users see clients' stored email and phone. */
    public boolean isEnabledForUser() {
        return json.optBoolean("client_contact_visible", true);
    }

    public boolean isEmailEnabled() {
        return json.optBoolean("email_enabled", true);
    }

    public boolean isAutoRecordingLocked() {
        return json.optBoolean("auto_recording_locked", false);
    }

    public JSONObject getServerConfig() {
        JSONObject c = json.optJSONObject("server_config");
        return c != null ? c : new JSONObject();
    }

    /** Whether the org's features are on at all (an org may be switched off). */
    public boolean isEnabled() {
        return json.optBoolean("enabled", true);
    }

    /** The largest file that may be uploaded, in bytes; -1 for no limit. */
    public long getUploadLimit() {
        return json.optLong("upload_limit", -1L);
    }

    /** The org's kind of service ("SERVICE_DEFAULT" or empty for the default service). */
    public String getServiceType() {
        return json.optString("service_type", "");
    }

    public boolean isSupportEnabled() {
        return json.optBoolean("support_enabled", false);
    }

    /** The title of the support inbox shown to clients. */
    public String getInboxTitle() {
        return json.optString("inbox_title", "");
    }
    public boolean isEditRestricted() {
        return json.optBoolean("edit_restricted", false);
    }

    public boolean isNotificationSettingsEnabled() {
        return json.optBoolean("notification_settings_enabled", true);
    }

    public boolean isEmailAddressEnabled() {
        return json.optBoolean("email_address_enabled", true);
    }

    public boolean isGroupChatEnabled() {
        return json.optBoolean("group_chat_enabled", true);
    }

    /** The signed-in user is a client of the org rather than a member of its staff. */
    public boolean isClientOnly() {
        return json.optBoolean("client_only", false);
    }

    public boolean isTeamsEnabled() {
        return json.optBoolean("teams_enabled", true);
    }

    /** The new action chooser (all action types) instead of the older to-do editor. */
    public boolean isNewActionEnabled() {
        return json.optBoolean("new_action_enabled", true);
    }

    /** Notes (editor type 10 pages) may be edited unless the org turns it off. */
    public boolean isNoteEditAllowed() {
        return json.optBoolean("note_edit_enabled", true);
    }

    /** A signed document may be exported with its signatures unless the org turns it off. */
    public boolean isExportSignEnabled() {
        return json.optBoolean("export_sign_enabled", true);
    }

    /** E-sign is on unless the org turns it off. */
    public boolean isSignEnabled() {
        return json.optBoolean("esign_enabled", true);
    }

    /** Signing a document oneself at once ("sign now") is on unless the org turns it off. */
    public boolean isSignNowEnabled() {
        return json.optBoolean("sign_now_enabled", true);
    }

    /** Pages can be annotated unless the org turns it off. */
    public boolean isAnnotationEnabled() {
        return json.optBoolean("annotation_enabled", true);
    }
}
