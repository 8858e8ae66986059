package livechat;

import app.chat.ChatBinderRef;

/** The chat a third-party handler is asked about. */
public class ChatDescriptor {
    private final ChatBinderRef chat;

    public ChatDescriptor(ChatBinderRef chat) {
        this.chat = chat;
    }

    public ChatBinderRef getChat() {
        return chat;
    }
}
