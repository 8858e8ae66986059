package app.config;

import app.callback.CompletionListener;
import app.core.AppContext;
import app.model.UserBinder;

/** The signed-in user's conversations as the app holds them, looked up by board id. */
public final class BinderManager {
    private static final BinderManager INSTANCE = new BinderManager();
    private final BinderCache cache = new BinderCache();

    public static BinderManager getInstance() {
        return INSTANCE;
    }

    /** Opens the user's conversation on that board at the given time (0: its latest). */
    public static void openBinder(String boardId, long timestamp, CompletionListener<Void> listener) {
        AppServices.openChat(boardId, timestamp, listener);
    }

    public BinderCache getBinderCache() {
        return cache;
    }

    public static final class BinderCache {
        /** The user's conversation on that board, or null when the user has none there. */
        public UserBinder findBinder(String boardId) {
            return AppContext.getInstance().getChannelManager().getBinderById(boardId);
        }
    }
}
