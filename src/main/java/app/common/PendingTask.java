package app.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import app.model.UserBinder;

/**
 * Work the user asked for before being signed in (open a link, join a meeting, go on with a
 * notification), carried through the sign-in screens and run once an account is signed in.
 * Type 100: a business-card hand-off; 200: open the uri (a meeting or deep link); an Intent-built
 * task restarts that intent.
 */
public class PendingTask implements Parcelable {
    public static final int TYPE_BUSINESS_CARD = 100;
    public static final int TYPE_URI = 200;

    private int type;
    private Uri uri;
    private Intent intent;
    private String domain;
    private boolean active;
    private boolean handled;
    private boolean showMeetingDetails = true;
    private boolean showLinkDetectedDialog;
    private String token;
    /** The meeting the task opens, when already loaded (kept in memory, not parceled). */
    private UserBinder userBinder;

    public PendingTask(int type) {
        this.type = type;
    }

    public PendingTask(int type, Uri uri) {
        this.type = type;
        this.uri = uri;
    }

    public PendingTask(Intent intent) {
        this.intent = intent;
    }

    protected PendingTask(Parcel in) {
        type = in.readInt();
        uri = in.readParcelable(Uri.class.getClassLoader());
        intent = in.readParcelable(Intent.class.getClassLoader());
        domain = in.readString();
        active = in.readByte() != 0;
        handled = in.readByte() != 0;
        showMeetingDetails = in.readByte() != 0;
        showLinkDetectedDialog = in.readByte() != 0;
        token = in.readString();
    }

    public int getType() {
        return type;
    }

    public Uri getUri() {
        return uri;
    }

    /** A task is valid when it has work of its own type to do (a uri to open or a card to show). */
    public boolean isValid() {
        return type == TYPE_BUSINESS_CARD || (type == TYPE_URI && uri != null);
    }

    public boolean hasIntent() {
        return intent != null;
    }

    public Intent getIntent() {
        return intent;
    }

    public String getDomain() {
        return domain;
    }

    /** The business card's QR token, for the sign-in that follows the card. */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public void setShowMeetingDetails(boolean show) {
        this.showMeetingDetails = show;
    }

    public void setShowLinkDetectedDialog(boolean show) {
        this.showLinkDetectedDialog = show;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeParcelable(uri, flags);
        dest.writeParcelable(intent, flags);
        dest.writeString(domain);
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeByte((byte) (handled ? 1 : 0));
        dest.writeByte((byte) (showMeetingDetails ? 1 : 0));
        dest.writeByte((byte) (showLinkDetectedDialog ? 1 : 0));
        dest.writeString(token);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PendingTask> CREATOR = new Creator<PendingTask>() {
        @Override
        public PendingTask createFromParcel(Parcel in) {
            return new PendingTask(in);
        }

        @Override
        public PendingTask[] newArray(int size) {
            return new PendingTask[size];
        }
    };

    @Override
    public String toString() {
        return "PendingTask{type=" + type + ", uri=" + uri + ", intent=" + intent + ", domain=" + domain
                + ", active=" + active + ", handled=" + handled + "}";
    }

    public void setUserBinder(UserBinder binder) {
        userBinder = binder;
    }

    public UserBinder getUserBinder() {
        return userBinder;
    }
}
