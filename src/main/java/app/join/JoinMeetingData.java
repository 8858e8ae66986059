package app.join;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a person typed or carried in to join a meeting: the meeting's session key (its meet id),
 * the passcode or password, the guest name and email, or the signed-in user's name and id, and
 * whether they chose to join in the browser (the input-focused flag). Handed to the waiting room
 * as the "join_meeting_data" extra.
 */
public class JoinMeetingData implements Parcelable {
    private final String sessionKey;
    private String passcode;
    private String password;
    private String name;
    private String email;
    private String userName;
    private String userId;
    private boolean inputFocused;

    public JoinMeetingData(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    protected JoinMeetingData(Parcel in) {
        sessionKey = in.readString();
        passcode = in.readString();
        password = in.readString();
        name = in.readString();
        email = in.readString();
        userName = in.readString();
        userId = in.readString();
        inputFocused = in.readByte() != 0;
    }

    public static final Creator<JoinMeetingData> CREATOR = new Creator<JoinMeetingData>() {
        @Override
        public JoinMeetingData createFromParcel(Parcel in) {
            return new JoinMeetingData(in);
        }

        @Override
        public JoinMeetingData[] newArray(int size) {
            return new JoinMeetingData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionKey);
        dest.writeString(passcode);
        dest.writeString(password);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(userName);
        dest.writeString(userId);
        dest.writeByte((byte) (inputFocused ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        if (passcode == null) {
            this.passcode = password;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isInputFocused() {
        return inputFocused;
    }
}
