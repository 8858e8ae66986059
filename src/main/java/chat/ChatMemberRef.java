package chat;

import app.chat.ChatBinderRef;
import app.model.BinderMember;

/** A member of a chat handed to the host app (when it is to be removed). */
public class ChatMemberRef {
    private final ChatBinderRef chat;
    private final BinderMember member;

    public ChatMemberRef(ChatBinderRef chat, BinderMember member) {
        this.chat = chat;
        this.member = member;
    }

    public ChatBinderRef getChat() {
        return chat;
    }

    public BinderMember getMember() {
        return member;
    }
}
