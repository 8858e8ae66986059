package app.model;

import app.protocol.ResponseData;

/**
 * A user's profile or role settings, as read from a data block (for example an org's guest role).
 */
public class UserProfile {
    private final ResponseData data;
    private final boolean editable;

    public UserProfile(ResponseData data, boolean editable) {
        this.data = data != null ? data : new ResponseData();
        this.editable = editable;
    }

    public static UserProfile fromData(ResponseData data, boolean editable) {
        return new UserProfile(data, editable);
    }

    public boolean isEditable() {
        return editable;
    }

    public String getString(String key) {
        return data.getString(key);
    }

    public boolean getBoolean(String key) {
        return data.getBoolean(key);
    }

    /** Meetings are on unless the profile turns them off. */
    public boolean isMeetEnabled() {
        return !data.has("meet_enabled") || data.getBoolean("meet_enabled");
    }

    public String getName() {
        return data.getString("name");
    }

    public String getTitle() {
        return data.getString("title");
    }

    /** An account on the free plan (no paid seat). */
    public boolean isFreeAccount() {
        return data.has("is_free_account") && data.getBoolean("is_free_account");
    }
}
