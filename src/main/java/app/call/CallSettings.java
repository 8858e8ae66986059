package app.call;

import config.MeetFeatures;

/** How calls are placed: over VoIP when the org and the features allow it, else as a meet. */
public final class CallSettings {
    private CallSettings() {
    }

    public static boolean isVoipEnabled() {
        return MeetFeatures.isVoipEnabled();
    }
}
