package com.belrazo.meetsdk;

/**
 * A person in a meeting: who they are, and the state of their audio, camera and phone line.
 */
public interface Participant {

    enum AudioStatus { None, Mute, Unmute }

    enum CameraStatus { NotIn, InCameraOn, InCameraOff }

    enum TelephoneMuteStatus { None, Mute, Unmute }

    enum VideoStatus { None, On, Off }

    enum MuteState { Mute, Unmute }

    enum State { INVITED, JOINED, LEFT }

    /** The answer to a meeting invitation. */
    enum InviteResponse {
        NO_RESPONSE(0), WAIT_FOR_RESPONSE(10), JOINED(20), LEFT(30);

        private final int code;

        InviteResponse(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static InviteResponse fromCode(int code) {
            for (InviteResponse r : values()) {
                if (r.code == code) return r;
            }
            return NO_RESPONSE;
        }
    }

    String getRosterId();

    default String getId() {
        return getRosterId();
    }

    boolean isOnline();

    AudioStatus getAudioStatus();

    /** The participant's video as their camera has it. */
    default VideoStatus getVideoStatus() {
        CameraStatus camera = getCameraStatus();
        if (camera == CameraStatus.InCameraOn) return VideoStatus.On;
        if (camera == CameraStatus.InCameraOff) return VideoStatus.Off;
        return VideoStatus.None;
    }

    CameraStatus getCameraStatus();

    TelephoneMuteStatus getTelephoneMuteStatus();

    String buildDisplayName();

    /** True for the signed-in user's own participant. */
    default boolean isLocalUser() {
        return false;
    }

    default boolean isMyself() {
        return isLocalUser();
    }

    String getUserId();

    String getUniqueId();

    boolean isGuestAccount();
}
