package chat;

import app.chat.ChatBinderRef;

/** A chat to open, at the feed with this sequence ("0" or "" for its latest). */
public class ChatBinderUpdate {
    private final ChatBinderRef binderRef;
    private final String feedSequence;

    public ChatBinderUpdate(ChatBinderRef binderRef, String feedSequence) {
        this.binderRef = binderRef;
        this.feedSequence = feedSequence;
    }

    public ChatBinderRef getBinderRef() {
        return binderRef;
    }

    /** The feed's sequence, 0 when none is named. */
    public long getFeedSequence() {
        try {
            return Long.parseLong(feedSequence);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
