package app.data;

import app.core.AppContext;
import app.core.UserBinderManager;

/** The signed-in user's data, reached from one place. */
public final class DataManager {
    private static final DataManager INSTANCE = new DataManager();

    public static DataManager getInstance() {
        return INSTANCE;
    }

    public UserBinderManager getBinderManager() {
        return AppContext.getInstance().getBinderManager();
    }
}
