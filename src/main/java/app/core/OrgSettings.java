package app.core;

import org.json.JSONObject;

/**
 * Switches of the org's settings (kept as JSON on the org): meetings, recording, and the server
 * configuration.
 */
public final class OrgSettings {
    private final JSONObject json;

    public OrgSettings(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public boolean isEnabled(String key) {
        return json.optBoolean(key, false);
    }

    /** Meetings are on unless the org turns them off. */
    public boolean isMeetEnabled() {
        return json.optBoolean("meet_enabled", true);
    }

    /** Whether the org uses flows (workflows). */
    public boolean isFlowEnabled() {
        return json.optBoolean("flow_enabled", false);
    }

    public boolean isSmsEnabled() {
        return json.optBoolean("sms_enabled", true);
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
}
