package invite;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** The people picked to invite (by email, phone or user id), handed back in a result intent. */
public class InviteesVO implements Parcelable {
    public static final String EXTRA_INVITEES = "invitees";

    private final ArrayList<String> emails = new ArrayList<>();
    private final ArrayList<String> phones = new ArrayList<>();
    private final ArrayList<String> userIds = new ArrayList<>();

    public InviteesVO() {
    }

    protected InviteesVO(Parcel in) {
        in.readStringList(emails);
        in.readStringList(phones);
        in.readStringList(userIds);
    }

    public List<String> getEmails() {
        return emails;
    }

    public List<String> getPhones() {
        return phones;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public boolean isEmpty() {
        return emails.isEmpty() && phones.isEmpty() && userIds.isEmpty();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(emails);
        dest.writeStringList(phones);
        dest.writeStringList(userIds);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InviteesVO> CREATOR = new Creator<InviteesVO>() {
        @Override
        public InviteesVO createFromParcel(Parcel in) {
            return new InviteesVO(in);
        }

        @Override
        public InviteesVO[] newArray(int size) {
            return new InviteesVO[size];
        }
    };
}
