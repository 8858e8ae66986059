package read;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** When each conversation was last read on this device (ms), so lists can tell what is new. */
public final class BinderReadTracker {
    private static final BinderReadTracker INSTANCE = new BinderReadTracker();
    private final Map<String, Long> readTimes = new ConcurrentHashMap<>();

    public static BinderReadTracker getInstance() {
        return INSTANCE;
    }

    public void markRead(String binderId) {
        if (binderId != null) readTimes.put(binderId, System.currentTimeMillis());
    }
}
