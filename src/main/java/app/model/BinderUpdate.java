package app.model;

public class BinderUpdate extends User {

    public BinderUpdate() {
    }

    public BinderUpdate(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public String getAvatarSequence() {
        return getString("avatar_sequence");
    }

    public String getMemberSequence() {
        return getString("member_sequence");
    }

    public String getFullName() {
        return getDisplayName();
    }

    public String getPhone() {
        return getPhoneNumber();
    }

    public String getJobTitle() {
        return getTitle();
    }

    public String getCountryCode() {
        return getString("country_code");
    }

    /** The fetched profile, else the one the user entry itself carries. */
    public UserProfile getUserProfile() {
        if (getProfile() != null) return getProfile();
        app.protocol.ResponseData data = new app.protocol.ResponseData();
        if (getValue("meet_enabled") != null) data.put("meet_enabled", getBoolean("meet_enabled"));
        return UserProfile.fromData(data, false);
    }

    public String getUserId() {
        return getString("user_id");
    }

    public boolean hasAvatar() {
        return getBoolean("has_avatar");
    }

    public boolean isDeleted() {
        return getBoolean("is_deleted");
    }

    public boolean isMember() {
        return getBoolean("is_member");
    }

    public boolean isMyself() {
        return getBoolean("is_myself");
    }

    public boolean isOwner() {
        return getBoolean("is_owner");
    }

    public boolean isUnsupported() {
        return getBoolean("is_unsupported");
    }

    public boolean isDisabled() {
        return getBoolean("is_disabled");
    }

    public boolean isPending() {
        return getBoolean("is_pending");
    }
}
