package settings;

import config.MeetFeatures;

/** The user's meet settings that joining a ringing meet follows. */
public final class MeetSettings {
    private MeetSettings() {
    }

    /** Whether to join with video on: the org allows meet video and the user has not turned it off. */
    public static boolean isVideoEnabled() {
        return MeetFeatures.isVideoEnabled();
    }
}
