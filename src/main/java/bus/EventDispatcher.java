package bus;

import org.greenrobot.eventbus.EventBus;

/** The app's event bus (EventBus), as the screens reach it. */
public final class EventDispatcher {
    private EventDispatcher() {
    }

    public static EventBus getInstance() {
        return EventBus.getDefault();
    }

    public static EventBus getDefault() {
        return EventBus.getDefault();
    }
}
