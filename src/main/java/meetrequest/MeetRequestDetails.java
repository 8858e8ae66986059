package meetrequest;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * What a meeting request asks for, as stored with its action: how long the meeting lasts, who
 * owns it, who takes part and the meeting settings it is scheduled with.
 */
public class MeetRequestDetails {
    /** Length of the meeting in milliseconds. */
    @SerializedName("duration")
    private long duration;
    @SerializedName("owner")
    private Participant owner;
    @SerializedName("participants")
    private List<Participant> participants;
    @SerializedName("settings")
    private Settings settings;

    public long getDuration() {
        return duration;
    }

    public Participant getOwner() {
        return owner;
    }

    public List<Participant> getParticipants() {
        return participants;
    }

    public Settings getSettings() {
        return settings;
    }

    /** A member (user id) or an outside invitee (email or phone number). */
    public static class Participant {
        @SerializedName("user_id")
        private String userId;
        @SerializedName("email")
        private String email;
        @SerializedName("phone_number")
        private String phoneNumber;

        public String getUserId() {
            return userId;
        }

        public String getEmail() {
            return email;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }
    }

    /** Meeting options; null means "not set" and is sent as off. */
    public static class Settings {
        @SerializedName("host_video_on")
        private Boolean hostVideoOn;
        @SerializedName("participant_video_on")
        private Boolean participantVideoOn;
        @SerializedName("mute_participants_upon_entry")
        private Boolean muteParticipantsUponEntry;
        @SerializedName("auto_recording")
        private Boolean autoRecording;
        @SerializedName("is_private")
        private Boolean isPrivate;
        @SerializedName("password_protected")
        private Boolean passwordProtected;
        @SerializedName("join_restricted")
        private Boolean joinRestricted;
        @SerializedName("waiting_room_enabled")
        private Boolean waitingRoomEnabled;

        public Boolean getHostVideoOn() {
            return hostVideoOn;
        }

        public void setHostVideoOn(Boolean hostVideoOn) {
            this.hostVideoOn = hostVideoOn;
        }

        public Boolean getParticipantVideoOn() {
            return participantVideoOn;
        }

        public void setParticipantVideoOn(Boolean participantVideoOn) {
            this.participantVideoOn = participantVideoOn;
        }

        public Boolean getMuteParticipantsUponEntry() {
            return muteParticipantsUponEntry;
        }

        public Boolean getAutoRecording() {
            return autoRecording;
        }

        public void setAutoRecording(Boolean autoRecording) {
            this.autoRecording = autoRecording;
        }

        public Boolean getIsPrivate() {
            return isPrivate;
        }

        public Boolean getPasswordProtected() {
            return passwordProtected;
        }

        public void setPasswordProtected(Boolean passwordProtected) {
            this.passwordProtected = passwordProtected;
        }

        public void setJoinRestricted(Boolean joinRestricted) {
            this.joinRestricted = joinRestricted;
        }

        public Boolean getWaitingRoomEnabled() {
            return waitingRoomEnabled;
        }

        public void setWaitingRoomEnabled(Boolean waitingRoomEnabled) {
            this.waitingRoomEnabled = waitingRoomEnabled;
        }
    }
}
