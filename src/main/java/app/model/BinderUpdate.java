package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import app.protocol.ResponseData;

public class BinderUpdate extends User implements Parcelable {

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
        ResponseData data = new ResponseData();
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

    /** An org-side member (not a client): one whose role in a client group can be changed to manager. */
    public boolean isAdminMember() {
        return !isClientUser();
    }

    public boolean isPending() {
        return getBoolean("is_pending");
    }

    /** Signed in on its own when the portal is joined (no separate sign-in step). */
    public boolean isAutoSignedIn() {
        return getBoolean("is_auto_signed_in");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getObjectId());
        dest.writeString(getItemId());
    }

    public static final Creator<BinderUpdate> CREATOR = new Creator<BinderUpdate>() {
        @Override
        public BinderUpdate createFromParcel(Parcel in) {
            return new BinderUpdate(in.readString(), in.readString());
        }

        @Override
        public BinderUpdate[] newArray(int size) {
            return new BinderUpdate[size];
        }
    };

    /** The user the update is about. */
    public String getBinderId() {
        return getUserId();
    }
}
