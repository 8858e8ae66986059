package livechat;

import app.model.BinderMember;
import app.model.Feed;

/**
 * Represent a chat feed.
 */
public class ChatFeedImpl {

    /**
     * The chat.
     */
    private final Feed owner = null;

    /**
     * When the message was created.
     */
    private final long createdTime = 0;

    /**
     * Id of the message.
     */
    private final String chatId = "";

    /**
     * The message content.
     */
    private final String content;

    /**
     * The sender of this message.
     */
    private final BinderMember actor = null;

    /**
     * The json is kept unparsed as the content; every other field keeps its fixed initializer.
     */
    public ChatFeedImpl(String json) {
        content = json;
    }

    @Override
    public String toString() {
        return "MEPChatFeedImpl{" +
                ", mId='" + chatId + '\'' +
                ", mCreatedTime=" + createdTime +
                ", mActor=" + actor +
                ", mContent='" + content + '\'' +
                '}';
    }
}
