/*
 * Models one meet roster entry whose fields are read by key from the User property store. It adds
 * local state that the meet code sets: pinned, local audio, track count and an audio component
 * status. getAudioStatus prefers the component status once it is set, and isInVoipChannel and
 * isVoipJoined fall back to roster flags. For the local user, isVoipJoined and isVoipMuted ask the
 * LiveMeetManager singleton instead. The update_types mask, the roster_state string and the
 * invite_response code are mapped to enums, and equality rests on the roster id alone.
 */
package app.model;

import android.text.TextUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.Participant;
import com.belrazo.util.Log;

import app.core.ClientFactory;
import app.util.StringUtils;
import status.WaitingStatus;
import textutil.CjkUtils;
import app.api.ApiClient;
import app.text.StringUtil;

public class SessionParticipant extends User implements Participant {
	private boolean pinned;

	private boolean localAudio;

	/**
	 * Null until updateAudioComponentStatus is called; once set, getAudioStatus returns it
	 * directly and isInVoipChannel uses it instead of the roster flag.
	 */
	private AudioStatus audioComponentStatus = null;

	private int trackCount = 0;

	private Team team;

	public boolean hasNoCaption() {
		// True when there is no user id, a case that isAnonymous also counts.
		return TextUtils.isEmpty(getUserId());
	}

	public SessionParticipant(ApiClient client, String binderId, String rosterId) {
		super(binderId, rosterId);
	}

	public static String findRosterId(ApiClient client, String binderId, String uniqueId) {
		String rosterId = null;
		// Returns null unless client, binder id and unique id are all non-null; the client's
		// findValue does the lookup for the id key.
		if (client != null && binderId != null && uniqueId != null) {
			rosterId = client.findValue(binderId, uniqueId, "id");
		}
		return rosterId;
	}

	public void updateAudioComponentStatus(AudioStatus status) {
		audioComponentStatus = status;
		Log.d("SessionRoster", "updateAudioComponentStatus mAudioComponentStatus=" + audioComponentStatus);
	}

	@Override
	public String getUserGroupId() {
		return getString("org_id");
	}

	public String getOrgId() {
		return getUserGroupId();
	}

	/** In the meet's audio, over VoIP or by phone. */
	public boolean isAudioJoined() {
		return isVoipJoined() || isPhoneJoined();
	}

	public boolean isInVideoSession() {
		return getBoolean("is_in_video_session");
	}

	public int getTrackCount() {
		return trackCount;
	}

	public void setTrackCount(int trackCount) {
		this.trackCount = trackCount;
	}

	public boolean isLocalAudio() {
		return localAudio;
	}

	public void setLocalAudio(boolean localAudio) {
		this.localAudio = localAudio;
	}

	public boolean isTelephoneMuted() {
		return getBoolean("is_telephone_muted");
	}

	public long getSsrc() {
		return getLong("ssrc");
	}

	public long getParticipantNumber() {
		return super.getLong("participant_number");
	}

	@Override
	public String getRosterId() {
		return getString("id");
	}

	@Override
	public boolean isOnline() {
		return getBoolean("isonline");
	}

	public boolean isTrialAccount() {
		return getBoolean("isonline");
	}

	public String getUniqueId2() {
		return getString("unique_id");
	}

	@Override
	public String getFirstName() {
		return getString("first_name");
	}

	@Override
	public String getLastName() {
		return getString("last_name");
	}

	@Override
	public String getEmail() {
		return getString("email");
	}

	@Override
	public String getDisplayEmail() {
		String email = getEmail();
		if (!StringUtil.isEmpty(email)) {
			return email;
		} else {
			return super.getString("display_email");
		}
	}

	@Override
	public String getPhoneNumber() {
		return getString("phone_number");
	}

	@Override
	public String getDisplayPhoneNumber() {
		String phone = getPhoneNumber();
		if (!StringUtil.isEmpty(phone)) {
			return phone;
		} else {
			return super.getString("display_phone_number");
		}
	}

	/**
	 * 邀请回复状态
	 */
	public InviteResponse getInviteResponse() {
		return InviteResponse.fromCode(getInt("invite_response"));
	}

	public WaitingStatus getWaitingUserStatus() {
		int code = super.getInt("waiting_user_status");
		return WaitingStatus.fromCode(code);
	}

	public boolean isTeam() {
		return getBoolean("is_team");
	}

	/**
	 * 检查update_types判断，是否是在VOIP或电话会议中
	 */
	public boolean isInVoipOrTelephony() {
		UpdateType type = getUpdateType();
		return type == UpdateType.Voip || type == UpdateType.Telephony;
	}

	public Team getTeam() {
		String teamId = super.getString("team");
		if (StringUtil.isEmpty(teamId)) {
			team = null;
		} else if (team == null || !teamId.equals(team.getId())) {
			team = new Team();
			team.setId(teamId);
			team.setBinderId(client.getCurrentBinderId());
		}
		return team;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		SessionParticipant item = (SessionParticipant) o;
		// Two participants are equal when their roster ids match, whatever their other fields
		// hold.
		return StringUtils.equals(item.getRosterId(), this.getRosterId());
	}

	public UpdateType getUpdateType() {
		int type = getInt("update_types");

		// Bits are tested from the lowest up and the first set one wins: 6 (2|4) gives Telephony,
		// 9 (1|8) gives Voip, and a value like 16, with none of the low four bits set, gives None.
		if (type == 0) {
			return UpdateType.None;
		} else if ((type & 1) == 1) {
			return UpdateType.Voip;
		} else if ((type & 2) == 2) {
			return UpdateType.Telephony;
		} else if ((type & 4) == 4) {
			return UpdateType.Video;
		} else if ((type & 8) == 8) {
			return UpdateType.Tag;
		}
		return UpdateType.None;
	}

	public boolean isInVoipChannel() {
		// With a component status, the user or anyone not on the phone counts as in the channel
		// for any status but None; a phone participant who is not the user gives false.
		if (audioComponentStatus != null) {
			Log.d("SessionRoster", "isInVoipChannel: isInTelephonyChannel() = " + isInTelephonySession() + " isMyself() = " + isMyself2());
			if (isMyself2() || !isInTelephonySession()) {
				return audioComponentStatus != AudioStatus.None;
			}
		} else {
			// Without a component status, other participants follow the is_in_voip_session flag
			// and the user gives false.
			if (!isMyself2()) {
				boolean is_in_voip_session = getBoolean("is_in_voip_session");
				Log.i("SessionRoster", "isInVoipChannel is_in_voip_session: " + is_in_voip_session);
				return is_in_voip_session;
			}
			Log.i("SessionRoster", "isInVoipChannel: false");
			return false;
		}
		return false;
	}

	public boolean isInTelephonySession() {
		return getBoolean("is_in_telephony_Session");
	}

	public boolean isPureTelephonyRoster() {
		return getBoolean("is_pure_telephony_roster");
	}

	@Override
	public boolean isLocalUser() {
		return getUserId() != null && getUserId().equals(ClientFactory.getApiClient().getUserId());
	}

	@Override
	public boolean isMyself2() {
		return getBoolean("is_myself");
	}

	@Override
	public Participant.AudioStatus getAudioStatus() {
		// Example: after updateAudioComponentStatus(Mute) this returns Mute even if is_voip_muted
		// is false; before that call, the user gets None and others get Mute or Unmute from that
		// flag.
		if (audioComponentStatus != null) {
			return audioComponentStatus;
		}
		Participant.AudioStatus status = AudioStatus.None;
		if (isMyself2()) {
			status = AudioStatus.None;
		} else {
			boolean mute = getBoolean("is_voip_muted");
			status = mute ? AudioStatus.Mute : AudioStatus.Unmute;
		}
		return status;
	}

	public boolean isPresenter() {
		return getBoolean("is_presenter");
	}

	public boolean isHost() {
		return getBoolean("is_host");
	}

	@Override
	public Participant.CameraStatus getCameraStatus() {
		// InCameraOn and InCameraOff apply only inside a video session; outside it the broadcast
		// flag is ignored and the result is NotIn.
		if (isInVideoSession()) {
			return isBroadcast() ? CameraStatus.InCameraOn : CameraStatus.InCameraOff;
		} else {
			return CameraStatus.NotIn;
		}
	}

	@Override
	public Participant.TelephoneMuteStatus getTelephoneMuteStatus() {
		// Returns None when the participant is not on the phone, whatever the mute flag says.
		if (!isInTelephonySession()) return TelephoneMuteStatus.None;
		if (isTelephoneMuted()) {
			return TelephoneMuteStatus.Mute;
		} else {
			return TelephoneMuteStatus.Unmute;
		}
	}

	/** The VoIP microphone's state, as getAudioStatus reads it. */
	public Participant.MuteState getMuteState() {
		// Anything but Mute, including None, maps to Unmute.
		return getAudioStatus() == AudioStatus.Mute ? MuteState.Mute : MuteState.Unmute;
	}

	public boolean isMuted() {
		return getAudioStatus() == Participant.AudioStatus.Mute;
	}

	public boolean isBroadcast() {
		return getBoolean("is_broadcast");
	}

	@Override
	public String getName() {
		return getString("name");
	}

	@Override
	public String buildDisplayName() {
		// The name property is passed only when this object has an id; otherwise an empty string
		// takes its place.
		String displayName = CjkUtils.buildName(getFirstName(), getLastName(), getEmail(), getPhoneNumber(), TextUtils.isEmpty(id) ? "" : getName());
		return displayName;
	}

	public boolean isPinned() {
		return pinned;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	@Override
	public String toString() {
		// Calls isInVoipChannel, so building this string also writes that method's debug log
		// lines.
		return "[RosterId=" + getRosterId()
				+ ", identityId=" + getUniqueId2()
				+ ", email=" + getEmail()
				+ ", isPresenter=" + isPresenter()
				+ ", isHost=" + isHost()
				+ ", inviteState=" + getInviteResponse()
				+ ", orgId=" + getUserGroupId()
				+ ", ssrc=" + getSsrc()
				+ ",isInVoip=" + isInVoipChannel()
				+ ", audioStatus=" + getAudioStatus()
				+ "]";
	}

	/** Where the participant stands in the meet (roster_state). */
	public enum State {
		WAITING, JOINED, LEFT
	}

	public State getState() {
		String state = getString("roster_state");
		if ("JOINED".equals(state)) return State.JOINED;
		if ("LEFT".equals(state)) return State.LEFT;
		// Any other value, including a missing roster_state, counts as WAITING.
		return State.WAITING;
	}

	public boolean isLeft() {
		return getState() == State.LEFT;
	}

	/** A guest who joined without an account. */
	public boolean isAnonymous() {
		// The flag is checked first; without it, a null or empty user id also makes the
		// participant anonymous.
		return getBoolean("is_anonymous") || getUserId() == null || getUserId().isEmpty();
	}

	public boolean isCoHost() {
		return getBoolean("is_cohost");
	}

	/** Kept off the roster shown (a recorder or a dial-in bridge). */
	public boolean isHidden() {
		return getBoolean("is_hidden");
	}

	/** In the meet's audio by phone. */
	public boolean isPhoneJoined() {
		return isInTelephonySession();
	}

	public boolean isPhoneMuted() {
		return isTelephoneMuted();
	}

	/** In the meet's audio over VoIP: for the user, the VoIP engine is on; for others, as the roster says. */
	public boolean isVoipJoined() {
		// For the local user, only the engine's state is used and the roster flags are ignored.
		if (isLocalUser()) {
			return LiveMeetManager.getInstance().isAudioJoined();
		}
		return getBoolean("is_in_voip_session") || isInVoipChannel();
	}

	public boolean isVoipMuted() {
		// Falls back to the roster flag for the local user too when no VoIP provider is set.
		if (isLocalUser() && LiveMeetManager.getInstance().getVoipProvider() != null) {
			return LiveMeetManager.getInstance().getVoipProvider().isMuted();
		}
		return getBoolean("is_voip_muted");
	}

	public enum InviteResponse {
		WAIT_FOR_RESPONSE(0),
		NO_RESPONSE(1),
		JOINED(2),
		LEFT(3);
		int code;

		private InviteResponse(int code) {
			this.code = code;
		}


		public static InviteResponse fromCode(int code) {
			// Unknown codes, such as 7, map to WAIT_FOR_RESPONSE, the same as code 0.
			for (InviteResponse state : InviteResponse.values()) {
				if (state.getCode() == code) {
					return state;
				}
			}
			return WAIT_FOR_RESPONSE;
		}

		public int getCode() {
			return code;
		}
	}

	public enum UpdateType {
		None, Voip, Telephony, Video, Tag
	}
}
