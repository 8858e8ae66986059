package callevent;

import org.greenrobot.eventbus.EventBus;

/** Posts call events (state changes, peer updates) to the default EventBus. */
public final class CallEventBus {
    private CallEventBus() {
    }

    public enum CallEventType { CALL_STATE_CHANGED, PEER_UPDATED }

    public static class CallEvent {
        private final CallEventType type;
        private final Object payload;

        public CallEvent(CallEventType type, Object payload) {
            this.type = type;
            this.payload = payload;
        }

        public CallEventType getType() {
            return type;
        }

        public Object getPayload() {
            return payload;
        }
    }

    public static void post(CallEventType type, Object payload) {
        EventBus.getDefault().post(new CallEvent(type, payload));
    }
}
