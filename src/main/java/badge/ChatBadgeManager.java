package badge;

import java.util.HashMap;
import java.util.Map;

import app.core.AppContext;
import app.model.UserBinder;

/** Unread counts of the user's conversations, for the badge of the chats tab. */
public final class ChatBadgeManager {
    private static final ChatBadgeManager INSTANCE = new ChatBadgeManager();
    private final Map<String, Integer> unreadByBoard = new HashMap<>();

    public static ChatBadgeManager getInstance() {
        return INSTANCE;
    }

    /** Counts again from the conversation list. */
    public synchronized void refresh() {
        unreadByBoard.clear();
        for (UserBinder binder : AppContext.getInstance().getBinderManager().getBinders()) {
            int unread = binder.getFeedUnreadCount();
            if (unread > 0) {
                unreadByBoard.put(binder.getBoardId(), unread);
            }
        }
    }

    public synchronized void markRead(String boardId) {
        unreadByBoard.remove(boardId);
    }

    public synchronized int getUnreadCount() {
        int total = 0;
        for (int n : unreadByBoard.values()) {
            total += n;
        }
        return total;
    }
}
