package presenter;

import java.util.ArrayList;
import java.util.List;

/** The presenters of the screens now open, newest last, e.g. for a push handler to find the live one. */
public final class PresenterRegistry {
    private static final List<Object> PRESENTERS = new ArrayList<>();

    private PresenterRegistry() {
    }

    /** Adds the presenter once; registering it again moves it to the end. */
    public static synchronized void register(Object presenter) {
        if (presenter != null) {
            PRESENTERS.remove(presenter);
            PRESENTERS.add(presenter);
        }
    }

    public static synchronized void unregister(Object presenter) {
        PRESENTERS.remove(presenter);
    }

    /** The newest registered presenter of this type, or null. */
    public static synchronized <T> T find(Class<T> type) {
        for (int i = PRESENTERS.size() - 1; i >= 0; i--) {
            if (type.isInstance(PRESENTERS.get(i))) {
                return type.cast(PRESENTERS.get(i));
            }
        }
        return null;
    }
}
