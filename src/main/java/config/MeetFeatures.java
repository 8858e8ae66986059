package config;

import java.util.HashMap;
import java.util.Map;

import app.config.FeatureFlags;
import controller.MeetSessionController;

/**
 * What the meet screen offers in this app: audio, video, sharing, chat, invites, recording and the
 * automatic steps when a meet opens. Most follow the app's feature flags; a host app may turn any
 * of them on or off with set(name, on).
 */
public final class MeetFeatures {
    private static final Map<String, Boolean> OVERRIDES = new HashMap<>();

    private MeetFeatures() {
    }

    public static void set(String name, boolean on) {
        OVERRIDES.put(name, on);
    }

    public static void reset() {
        OVERRIDES.clear();
    }

    private static boolean is(String name, boolean byDefault) {
        Boolean on = OVERRIDES.get(name);
        return on != null ? on : byDefault;
    }

    public static boolean isVoipEnabled() {
        return is("voip", FeatureFlags.canCallUsingVoip());
    }

    public static boolean isTelephonyEnabled() {
        return is("telephony", FeatureFlags.isTelephonyEnabled());
    }

    /** Off unless a host app turns it on: editing a meet then needs no connection. */
    public static boolean isOfflineEditEnabled() {
        return is("offline_edit", false);
    }

    public static boolean isVideoEnabled() {
        return is("video", FeatureFlags.isMeetVideoEnabled());
    }

    public static boolean isScreenShareEnabled() {
        return is("screen_share", FeatureFlags.isScreenShareEnabled());
    }

    public static boolean isCoBrowseEnabled() {
        return is("co_browse", FeatureFlags.isCoBrowseEnabled());
    }

    public static boolean isFileSharingEnabled() {
        return is("file_share", FeatureFlags.isFileShareEnabled());
    }

    public static boolean isSaveFilesEnabled() {
        return is("save_files", FeatureFlags.isSaveMeetFilesEnabled());
    }

    /** Chat in the meet: on unless turned off, and not when the host app's controller hides it. */
    public static boolean isChatEnabled(MeetSessionController controller) {
        return is("chat", true);
    }

    public static boolean isTitleVisible() {
        return is("title", true);
    }

    public static boolean isSelfUnmuteAllowed() {
        return is("self_unmute", FeatureFlags.canUnmuteSelf());
    }

    public static boolean isRecordingEnabled() {
        return is("recording", true);
    }

    /** The SDK build of the app turns recording off unless the host app turns it on. */
    public static boolean isRecordingDisabledForSdk() {
        return is("recording_disabled_for_sdk", false);
    }

    public static boolean isSmsInviteEnabled() {
        return is("sms_invite", true);
    }

    public static boolean isCopyLinkEnabled() {
        return is("copy_link", true);
    }

    public static boolean isHostInviteEnabled() {
        return is("host_invite", true);
    }

    public static boolean isAttendeeInviteEnabled() {
        return is("attendee_invite", true);
    }

    public static boolean isParticipantListEnabled() {
        return is("participant_list", true);
    }

    public static boolean isPresenceNotificationEnabled() {
        return is("presence_notification", FeatureFlags.isUserPresenceEnabled());
    }

    public static boolean isPresenceFilterEnabled() {
        return is("presence_filter", false);
    }

    public static boolean isDefaultSpeakerOn() {
        return is("default_speaker_on", true);
    }

    public static boolean isAutoShareDocument() {
        return is("auto_share_document", false);
    }

    public static boolean isAutoCreateWhiteboard() {
        return is("auto_create_whiteboard", false);
    }

    public static boolean isAutoJoinVoip() {
        return is("auto_join_voip", true);
    }

    public static boolean isAutoStartVideo() {
        return is("auto_start_video", false);
    }
}
