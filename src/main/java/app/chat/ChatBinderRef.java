package app.chat;

import android.os.Parcel;

import app.model.Room;
import app.model.UserBinder;

/** A chat handed to outside code: the user's entry of the conversation (or a board without one). */
public class ChatBinderRef implements ChatRef {
    private final UserBinder binder;
    private final Room room;

    public ChatBinderRef(UserBinder binder) {
        this.binder = binder;
        this.room = binder == null ? null : binder.getBoard();
    }

    public ChatBinderRef(Room room) {
        this.binder = null;
        this.room = room;
    }

    public UserBinder getBinder() {
        return binder;
    }

    public UserBinder getUserBinder() {
        return binder;
    }

    public Room getRoom() {
        return room;
    }

    public String getBoardId() {
        return binder != null ? binder.getBoardId() : room == null ? null : room.getBoardId();
    }

    @Override
    public String getId() {
        return getBoardId();
    }

    @Override
    public String getDisplayName() {
        return binder != null ? binder.getName() : room == null ? null : room.getName();
    }

    public static final Creator<ChatBinderRef> CREATOR = new Creator<ChatBinderRef>() {
        @Override
        public ChatBinderRef createFromParcel(Parcel in) {
            UserBinder binder = in.readParcelable(UserBinder.class.getClassLoader());
            String boardId = in.readString();
            return binder != null ? new ChatBinderRef(binder) : new ChatBinderRef(new Room(boardId));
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
        dest.writeString(binder == null ? getBoardId() : null);
    }
}
