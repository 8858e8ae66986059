package app.sdk;

import livechat.ChatDescriptor;

/** Hooks an app embedding the SDK sets to decide about chats. */
public interface ThirdPartyChatCallback {
    /** Decides whether members may be added to a chat. */
    interface Handler {
        boolean isAllowed(ChatDescriptor chat);
    }
}
