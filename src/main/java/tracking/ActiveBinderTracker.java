package tracking;

/** Which conversation is open on screen now (null when none), e.g. to silence its notifications. */
public final class ActiveBinderTracker {
    private static final ActiveBinderTracker INSTANCE = new ActiveBinderTracker();
    private volatile String activeBinderId;

    private ActiveBinderTracker() {
    }

    public static ActiveBinderTracker getInstance() {
        return INSTANCE;
    }

    public void setActiveBinderId(String binderId) {
        this.activeBinderId = binderId;
    }

    public boolean isActive(String binderId) {
        return binderId != null && binderId.equals(activeBinderId);
    }
}
