package app.chat;

import android.os.Parcel;

import app.model.UserBinder;

/** A chat backed by the user's binder. */
public class ChatBinderRef implements ChatRef {
    private final UserBinder binder;

    public ChatBinderRef(UserBinder binder) {
        this.binder = binder;
    }

    public UserBinder getUserBinder() {
        return binder;
    }

    public UserBinder getBinder() {
        return binder;
    }

    @Override
    public String getId() {
        return binder == null ? null : binder.getBoardId();
    }

    @Override
    public String getDisplayName() {
        return binder == null ? null : binder.getName();
    }

    public static final Creator<ChatBinderRef> CREATOR = new Creator<ChatBinderRef>() {
        @Override
        public ChatBinderRef createFromParcel(Parcel in) {
            return new ChatBinderRef(in.readParcelable(UserBinder.class.getClassLoader()));
        }

        @Override
        public ChatBinderRef[] newArray(int size) {
            return new ChatBinderRef[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(binder, flags);
    }
}
