package app.member;

import app.chat.ChatBinderRef;
import app.model.BinderMember;
import app.model.Room;
import chat.ChatMemberRef;

/** A member of a chat, with the chat it belongs to, as handed to the host app. */
public class MemberChatItem extends ChatMemberRef {
    public MemberChatItem(BinderMember member) {
        super(new ChatBinderRef(roomOf(member)), member);
    }

    private static Room roomOf(BinderMember member) {
        Room room = new Room();
        room.setObjectId(member.getBinderId());
        return room;
    }
}
