package app.chat;

import java.util.Map;

import app.model.UserBinder;

/** How a call or meet is started from a chat or a contact. */
public final class ChatParams {
    private ChatParams() {
    }

    public static class ChatOptions {
        /** The conversation to hold it in; null starts one without. */
        public UserBinder binder;
        /** Start with audio, video, VoIP; tell the callee. */
        public boolean audio, video, voip, notify;
        /** The callee blocked the user. */
        public boolean blocked;
        /** Tell the invited members. */
        public boolean notifyMembers;
        /** Extra settings of the meet to start, as the service names them. */
        public Map<String, Object> meetSettings;
        /** Join the meet's audio as it starts. */
        public boolean sessionOn;
        /** Open the conversation's chat with the call. */
        public boolean chatOn;
        public String orgId;
        /** The dashboard's call: audio on, muted or not, joined at once or not, by this user. */
        public boolean audioEnabled, autoJoin, muted;
        public String userId;
        public int callMode;
        public boolean enabled;
    }
}
