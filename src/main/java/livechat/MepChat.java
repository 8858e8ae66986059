/*
 * Wraps a ChatRef as a ChatHandle, copying its id and display name at construction and deriving
 * the chat type and active flag from the UserBinder behind it. The ref must be a ChatBinderRef,
 * since both derivations cast to it. Equality and hash code depend only on the chat id. Parceling
 * writes just the wrapped ref; reading it back reruns the same derivations, so type and active
 * reflect the binder at that time.
 */
package livechat;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.util.Log;

import app.model.UserBinder;

import app.util.BinderUtil;

import app.chat.ChatRef;

import java.util.Objects;

import app.chat.ChatBinderRef;

import app.chat.ChatHandle;

/**
 * Represent a chat.
 */
public class MepChat implements ChatHandle {
    private static final String TAG = "MEPChat";

    /**
     * Whether the chat is active.
     */
    private boolean active;

    /**
     * The chat id.
     */
    private final String chatId;

    /**
     * The chat type.
     */
    private ChatType type;

    /**
     * The chat title.
     */
    private String displayName;

    /**
     * The internal chat.
     */
    private final ChatRef chat;

    public MepChat(ChatRef chat) {
        this.chat = chat;
        chatId = chat.getId();
        displayName = chat.getDisplayName();
        assignType(chat);
        updateActive(chat);
    }

    private void updateActive(ChatRef chat) {
        // A null binder makes the chat inactive; otherwise it is active when not closed and either
        // not a social binder or a social one with social status 0.
        UserBinder ub = ((ChatBinderRef) chat).getUserBinder();
        if (ub == null) {
            active = false;
        } else {
            active = !ub.isClosed() && (!BinderUtil.isSocialBinder(ub) || BinderUtil.getSocialStatus(ub) == 0);
        }
    }

    private void assignType(ChatRef chat) {
        UserBinder ub = ((ChatBinderRef) chat).getUserBinder();
        // With no binder, type is left null and only a warning is logged.
        if (ub == null) {
            Log.w(TAG, "assignType: invalid chat object!");
            return;
        }

        if (BinderUtil.isSocialBinder(ub)) {
            // Only social types 10 and 30 are mapped; any other social type leaves type null.
            if (ub.getSocialType() == 10) {
                type = ChatType.WeChat;
            } else if (ub.getSocialType() == 30) {
                type = ChatType.WhatsApp;
            }
        } else {
            // Checked in order, so a binder that is a relation chat is typed RelationChat even if
            // a later check would also match.
            if (ub.isRelationChat()) {
                type = ChatType.RelationChat;
            } else if (ub.isPrivateChat()) {
                type = ChatType.PrivateChat;
            } else if (ub.isGroupChat()) {
                type = ChatType.GroupChat;
            }
        }
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MepChat chat = (MepChat) o;

        // Two chats are equal when their ids match, whatever their type, name or active state.
        return Objects.equals(chatId, chat.chatId);
    }

    //////////////////////////////////////////////////////////////////////
    // Parcelable implementation.
    //////////////////////////////////////////////////////////////////////
    public static final Parcelable.Creator<MepChat> CREATOR = new Parcelable.Creator<MepChat>() {
        @Override
        public MepChat createFromParcel(Parcel in) {
            return new MepChat(in);
        }

        @Override
        public MepChat[] newArray(int size) {
            return new MepChat[size];
        }
    };

    MepChat(Parcel in) {
        // Reads the same ChatBinderRef that writeToParcel wrote, then derives the other fields as
        // the public constructor does.
        this.chat = in.readParcelable(ChatBinderRef.class.getClassLoader());
        this.chatId = chat.getId();
        this.displayName = chat.getDisplayName();
        assignType(chat);
        updateActive(chat);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(chatId);
    }

    @Override
    public String toString() {
        return "MEPChat{" +
                "mId='" + chatId + '\'' +
                ", mType=" + type +
                ", mIsActive=" + active +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the wrapped ref is written; id, name, type and active are rebuilt from it on read.
        dest.writeParcelable(chat, flags);
    }
}
