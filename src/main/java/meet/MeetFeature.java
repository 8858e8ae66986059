package meet;

/** Whether meetings are available in this build; on unless turned off. */
public final class MeetFeature {
    private static volatile boolean enabled = true;

    private MeetFeature() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }
}
