package com.belrazo.binder.ui.meet;

import com.belrazo.meetsdk.CameraInfo;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.VoipProvider;
import com.belrazo.mxvideo.AVProvider;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.core.AppContext;
import app.core.ClientFactory;
import app.model.Room;
import app.model.SessionParticipant;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * The meet the user is in: starting or joining it through the core client, its roster (the
 * board's "rosters" entries, read live as SessionParticipants), the user's audio through the VoIP
 * engine (mute / unmute, reported to the roster too), and leaving or ending it. One meet at a time.
 */
public class LiveMeetManager {
    private static final String TAG = "LiveMeetManager";

    /** Why a join has to wait before the meet opens. */
    public enum JoinWaitState { WAITING }

    /**
     * Answers a start: onSuccess with the session key, which also reports onStarted and
     * onComplete; onError, which also reports onFailed.
     */
    public interface StartSessionCallback {
        default void onSuccess(String sessionKey) {
            onStarted(sessionKey);
        }

        default void onStarted(String sessionKey) {
            onComplete(sessionKey);
        }

        default void onComplete(String sessionKey) {
            Log.i(TAG, "meet started: " + sessionKey);
        }

        default void onError(int errorCode, String errorMessage) {
            onFailed(errorCode, errorMessage);
        }

        default void onFailed(int errorCode, String errorMessage) {
            Log.w(TAG, "meet not started: " + errorCode + " " + errorMessage);
        }
    }

    /** Answers a join: onSuccess with the session key, which also reports onJoined. */
    public abstract static class MeetJoinCallback {
        public void onSuccess(String sessionKey) {
            onJoined(sessionKey);
        }

        public void onJoined(String sessionKey) {
            Log.i(TAG, "meet joined: " + sessionKey);
        }

        public void onWait(JoinWaitState state) {
            onWaiting(state);
        }

        public void onWaiting(JoinWaitState state) {
            Log.i(TAG, "join waits: " + state);
        }

        public abstract void onError(int errorCode, String errorMessage);
    }

    /** Answers a join started from a meet list: joined, failed, or the meet's details. */
    public interface JoinMeetCallback {
        void onJoined(String sessionKey);

        void onFailed(int code, String msg);

        void onMeetInfo(MeetInfo info);
    }

    /** Answers the start of a scheduled meet. */
    public interface StartMeetCallback {
        void onStarted(String meetId);

        void onFailed(int errorCode, String errorMessage);
    }

    /** What a join learnt of the meet: its board, session key, link and host. */
    public static class MeetInfo {
        public final String binderId;
        public final String sessionKey;
        public final String meetUrl;
        public final String hostId;

        MeetInfo(String binderId, String sessionKey, String meetUrl, String hostId) {
            this.binderId = binderId;
            this.sessionKey = sessionKey;
            this.meetUrl = meetUrl;
            this.hostId = hostId;
        }
    }

    private boolean openWithAudio;
    private boolean openWithVideo;

    /** How the meet screen opens next: joining audio, and starting the camera. */
    public void setMeetFlagsFor(boolean audio, boolean video) {
        openWithAudio = audio;
        openWithVideo = video;
    }

    private boolean voipSaved;
    private boolean[] savedFlags;

    /** A phone call took the device's audio: the meet's VoIP stops until restoreVoip. */
    public void saveAndLeaveVoip() {
        voipSaved = voipProvider != null && voipProvider.isEnabled();
        if (voipSaved) voipProvider.setEnabled(false);
    }

    /** The phone call ended: the meet's VoIP comes back if the call had stopped it. */
    public void restoreVoip() {
        if (voipSaved && voipProvider != null) voipProvider.setEnabled(true);
        voipSaved = false;
    }

    /** While a phone call goes on, the meet screen opens without audio or camera. */
    public void disableMeetFlags() {
        savedFlags = new boolean[]{openWithAudio, openWithVideo};
        setMeetFlagsFor(false, false);
    }

    public void restoreMeetFlags() {
        if (savedFlags != null) setMeetFlagsFor(savedFlags[0], savedFlags[1]);
        savedFlags = null;
    }

    public boolean isOpenWithAudio() {
        return openWithAudio;
    }

    public boolean isOpenWithVideo() {
        return openWithVideo;
    }

    /** Joins a running meet by its session key; info is told before the join is reported. */
    public void joinMeet(String meetKey, JoinMeetCallback callback, Object options) {
        joinMeet(meetKey, new MeetJoinCallback() {
            @Override
            public void onSuccess(String key) {
                if (callback == null) return;
                callback.onMeetInfo(new MeetInfo(binderId, sessionKey, meetUrl, hostId));
                callback.onJoined(key);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (callback != null) callback.onFailed(errorCode, errorMessage);
            }
        });
    }

    /** Starts a scheduled meet on its own board, as host; audioOnly leaves the camera off. */
    public void startScheduledMeet2(app.model.UserBinder meet, Object options, boolean audioOnly, StartMeetCallback callback) {
        enter(new ApiRequest("START_MEET_SESSION").put("board_id", meet.getBoardId()).put("topic", meet.getName()), new MeetJoinCallback() {
            @Override
            public void onSuccess(String key) {
                if (audioOnly) setMeetFlagsFor(true, false);
                if (callback != null) callback.onStarted(key);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (callback != null) callback.onFailed(errorCode, errorMessage);
            }
        });
    }

    /** Why a meet can't be joined now (another meet going on, meets turned off), or null. */
    public String checkMeetPreconditions(app.model.UserBinder meet) {
        if (isInSession() && (meet == null || !isCurrentMeet(meet.getMeetSessionKey()))) {
            return "already in a meet";
        }
        if (!AppContext.getInstance().getCapabilityState().isMeetEnabled()) {
            return "meetings are turned off";
        }
        return null;
    }

    /** Answers a ringing call: opens its call session, and the call log reads it connected. */
    public void joinPBXCall(app.call.CallRecord call, app.callback.CompletionListener<app.session.MeetResult> listener) {
        if (call == null) {
            if (listener != null) listener.onError(404, "no call to answer");
            return;
        }
        enter(new ApiRequest("START_MEET_SESSION").put("topic", call.getPeerName() == null ? "" : call.getPeerName()), new MeetJoinCallback() {
            @Override
            public void onSuccess(String key) {
                call.setStatus(app.call.CallStatus.CONNECTED);
                setMeetFlagsFor(true, false);
                new app.meet.CallLogService(app.meet.SessionManager.getInstance().getCurrentUser()).setTaskStatus(
                        callrecord.CallRecordMapper.toCallLog(call), app.call.CallStatus.CONNECTED.getCode(), null);
                if (listener != null) listener.onCompleted(new controller.MeetCallController());
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (listener != null) listener.onError(errorCode, errorMessage);
            }
        });
    }

    /** Joins the permitted meet by audio only; the listener gets the call session. */
    public void joinAudioCall(permission.MeetPermission permission, app.callback.CompletionListener<app.session.MeetResult> listener) {
        joinMeet(permission.getMeet().getMeetSessionKey(), new MeetJoinCallback() {
            @Override
            public void onSuccess(String key) {
                setMeetFlagsFor(true, false);
                if (listener != null) listener.onCompleted(new controller.MeetCallController());
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (listener != null) listener.onError(errorCode, errorMessage);
            }
        });
    }

    private static LiveMeetManager instance;

    /** Set while a start is pending on the presenter side, so a second one is not sent. */
    public boolean mPendingStart;

    private String binderId;
    private String sessionKey;
    private String meetUrl;
    private String hostId;
    private VoipProvider voipProvider;
    private boolean recording;
    private boolean endedPassively;

    public static synchronized LiveMeetManager getInstance() {
        if (instance == null) {
            instance = new LiveMeetManager();
        }
        return instance;
    }

    public static LiveMeetManager getInst() {
        return getInstance();
    }

    public static boolean isMeetInProgress() {
        return getInstance().isInSession();
    }

    /** True when the session key is that of the meet the user is in. */
    public static boolean isCurrentMeet(String sessionKey) {
        return sessionKey != null && isMeetInProgress() && sessionKey.equals(getInstance().sessionKey);
    }

    public static void logEvent(String category, String message) {
        Log.i(TAG, "[" + category + "] " + message);
    }

    public static void logInfo(String category, String message) {
        Log.i(TAG, "[" + category + "] " + message);
    }

    /** Logs with "{}" placeholders filled by the arguments in turn. */
    public static void logWithFormat(String category, String format, Object... args) {
        String message = format;
        for (Object arg : args) {
            int at = message.indexOf("{}");
            if (at < 0) break;
            message = message.substring(0, at) + arg + message.substring(at + 2);
        }
        logInfo(category, message);
    }

    public static void logSessionMessage(String message) {
        logInfo("Session", message);
    }

    public static boolean isMeetRunning() {
        return isMeetInProgress();
    }

    public static boolean hasInProgressMeeting() {
        return isMeetInProgress();
    }

    private ApiClient client() {
        return ClientFactory.getApiClient();
    }

    public boolean isInSession() {
        return binderId != null;
    }

    /** Starts an instant meet with the topic (a new meet board) and joins it as host. */
    public void startMeetWithKey(String topic, String boardId, StartSessionCallback callback) {
        ApiRequest request = new ApiRequest("START_MEET_SESSION").put("topic", topic == null ? "" : topic);
        if (boardId != null) {
            request.put("board_id", boardId);
        }
        enter(request, callback == null ? null : new MeetJoinCallback() {
            @Override
            public void onSuccess(String key) {
                callback.onSuccess(key);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Starts a meet on binderId's board (a new one when null) with the given settings; notify
     * tells its members.
     */
    public void startMeetWithOptions(String topic, Object anchor, String binderId, boolean video, boolean notify,
                                     java.util.Map<String, Object> settings, StartSessionCallback callback) {
        ApiRequest request = new ApiRequest("START_MEET_SESSION").put("topic", topic == null ? "" : topic).put("notify", notify);
        if (binderId != null) request.put("board_id", binderId);
        if (settings != null) {
            for (java.util.Map.Entry<String, Object> e : settings.entrySet()) request.put(e.getKey(), e.getValue());
        }
        enter(request, callback == null ? null : new MeetJoinCallback() {
            @Override
            public void onSuccess(String key) {
                setMeetFlagsFor(true, video);
                callback.onSuccess(key);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Calls peer: starts an audio meet (in options.binder's board when given) and invites the
     * peer to it; the listener gets the call session.
     */
    public void startAudioCall(String title, app.user.UserParticipant peer, app.chat.ChatParams.ChatOptions options,
                               app.callback.CompletionListener<app.session.MeetResult> listener) {
        if (options != null && options.blocked) {
            if (listener != null) listener.onError(403, "blocked");
            return;
        }
        String boardId = options == null || options.binder == null ? null : options.binder.getBoardId();
        startMeetWithOptions(title, null, boardId, false, true, null, new StartSessionCallback() {
            @Override
            public void onComplete(String sessionKey) {
                app.flow2.ChatSearchRequest request = new app.flow2.ChatSearchRequest();
                if (peer != null && peer.getUserId() != null) request.setUserIds(java.util.Collections.singletonList(peer.getUserId()));
                inviteToMeetWithRequest(request, null, new com.belrazo.meetsdk.ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void v) {
                        if (listener != null) listener.onCompleted(new controller.MeetCallController());
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (listener != null) listener.onError(errorCode, message);
                    }
                });
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                if (listener != null) listener.onError(errorCode, errorMessage);
            }
        });
    }

    /** Invites the request's people, teams, emails and phone numbers to the meet. */
    public void inviteToMeetWithRequest(app.flow2.ChatSearchRequest request, Object anchor, com.belrazo.meetsdk.ApiCallback<Void> callback) {
        ApiResponse response = client().send(new ApiRequest("MEET_INVITE").put("board_id", binderId)
                .put("user_ids", request.getUserIds()).put("emails", request.getEmails())
                .put("unique_ids", request.getUniqueIds()).put("teams", request.getTeamIds())
                .put("phone_nums", request.getPhones()));
        if (callback == null) return;
        if (response.isSuccess()) callback.onCompleted(null);
        else callback.onError(response.getErrorCode(), response.getErrorMessage());
    }

    /** Joins a running meet with its session key. */
    public void joinMeet(String meetKey, MeetJoinCallback callback) {
        enter(new ApiRequest("JOIN_MEET_SESSION").put("meet_key", meetKey == null ? "" : meetKey), callback);
    }

    private void enter(ApiRequest request, MeetJoinCallback callback) {
        if (isInSession()) {
            if (callback != null) callback.onError(409, "already in a meet");
            return;
        }
        ApiResponse response = client().send(request);
        if (!response.isSuccess()) {
            logEvent("Meet", request.getType() + " failed: " + response.getErrorMessage());
            if (callback != null) callback.onError(response.getErrorCode(), response.getErrorMessage());
            return;
        }
        ResponseData data = response.getData();
        binderId = data.getString("board_id");
        sessionKey = data.getString("session_key");
        meetUrl = data.getString("meet_url");
        hostId = data.getString("host");
        endedPassively = false;
        voipProvider = new VoipProvider(sessionKey, client().getUserId());
        voipProvider.addListener((enabled, muted) -> {
            // The roster shows the user's own microphone as the engine has it.
            MeetEventBus.ParticipantMeetEvent event = new MeetEventBus.ParticipantMeetEvent(1027);
            event.participant = getMyRoster();
            if (event.participant != null) MeetEventBus.post(event);
        });
        voipProvider.setEnabled(true);
        if (getMyRoster() != null && getMyRoster().getBoolean("is_voip_muted")) {
            voipProvider.mute(null);
        }
        if (callback != null) callback.onSuccess(sessionKey);
    }

    public String getMeetId() {
        return sessionKey;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getBinderId() {
        return binderId;
    }

    public String getMeetUrl() {
        return meetUrl;
    }

    public String getSessionName() {
        return binderId == null ? null : client().getStringProperty(binderId, "", "meet_topic");
    }

    /** The meet's board (its members, files and pages); null outside a meet. */
    public Room getBinderObject() {
        return isInSession() ? new Room(binderId) : null;
    }

    /** A host app's own invite flow for meets; null unless the host sets one. */
    public interface CallProvider {
        void invite(Object anchor, media.MediaInfo meet);
    }

    private static CallProvider callProvider;

    public static CallProvider getCallProvider() {
        return callProvider;
    }

    public static void setCallProvider(CallProvider provider) {
        callProvider = provider;
    }

    /** Phone dial-in is offered when telephony is on in the app and the org. */
    public boolean hasTelephony() {
        return isInSession() && app.config.FeatureFlags.isDialInEnabled();
    }

    /** The meet's entry in the user's meets list, as MediaInfo. */
    public void getMeetObj(app.meet.ResultCallback<media.MediaInfo> callback) {
        String boardId = binderId;
        new app.meet.UserMeetsInteractor().fetchAllBinders(new app.meet.ResultCallback<java.util.Collection<app.model.UserBinder>>() {
            @Override
            public void onSuccess(java.util.Collection<app.model.UserBinder> meets) {
                for (app.model.UserBinder meet : meets) {
                    if (boardId != null && boardId.equals(meet.getBoardId())) {
                        callback.onSuccess(new media.MediaInfo(meet));
                        return;
                    }
                }
                callback.onError3(404, "meet not found");
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError3(errorCode, message);
            }
        });
    }

    public VoipProvider getVoipProvider() {
        return voipProvider;
    }

    /** The people in the meet now, host first as they joined; null outside a meet. */
    public List<Participant> getParticipants() {
        if (!isInSession()) return null;
        List<Participant> list = new ArrayList<>();
        for (String rosterId : client().getStringListProperty(binderId, "", "rosters")) {
            if ("JOINED".equals(client().getStringProperty(binderId, rosterId, "roster_state"))) {
                list.add(withLocalAudio(new SessionParticipant(client(), binderId, rosterId)));
            }
        }
        return list;
    }

    /** The user's own entry shows the audio engine's state: not in VoIP, muted or open. */
    private SessionParticipant withLocalAudio(SessionParticipant p) {
        if (p.isLocalUser()) {
            p.updateAudioComponentStatus(voipProvider == null || !voipProvider.isEnabled() ? Participant.AudioStatus.None
                    : voipProvider.isMuted() ? Participant.AudioStatus.Mute : Participant.AudioStatus.Unmute);
        }
        return p;
    }

    public int getRosterCount() {
        List<Participant> list = getParticipants();
        return list == null ? 0 : list.size();
    }

    /** The user's own roster entry; null outside a meet. */
    public SessionParticipant getMyRoster() {
        String me = client().getUserId();
        if (!isInSession() || me == null) return null;
        for (String rosterId : client().getStringListProperty(binderId, "", "rosters")) {
            if (me.equals(client().getStringProperty(binderId, rosterId, "user_id"))) {
                return withLocalAudio(new SessionParticipant(client(), binderId, rosterId));
            }
        }
        return null;
    }

    public boolean isHost() {
        return isInSession() && client().getUserId() != null && client().getUserId().equals(hostId);
    }

    public boolean isOrganizer() {
        return isHost();
    }

    public boolean isPresenter() {
        SessionParticipant me = getMyRoster();
        return me != null && me.isPresenter();
    }

    public boolean isOnlyMe() {
        return getRosterCount() == 1;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isEndedPassively() {
        return endedPassively;
    }

    public void mutePeers2(List<? extends Participant> peers, MeetCallback<Void> callback) {
        setMuted(peers, true, callback);
    }

    public void unmutePeers2(List<? extends Participant> peers, MeetCallback<Void> callback) {
        setMuted(peers, false, callback);
    }

    /** Mutes everyone but the user (the host's "mute all"). */
    public void muteAll2(MeetCallback<Void> callback) {
        List<Participant> others = new ArrayList<>();
        SessionParticipant me = getMyRoster();
        List<Participant> all = getParticipants();
        if (all != null) {
            for (Participant p : all) {
                if (me == null || !p.getRosterId().equals(me.getRosterId())) others.add(p);
            }
        }
        setMuted(others, true, callback);
    }

    /**
     * The roster entries' is_voip_muted is set on the service; when the user is among them, the
     * VoIP engine mutes or unmutes the microphone as well.
     */
    private void setMuted(List<? extends Participant> peers, boolean mute, MeetCallback<Void> callback) {
        if (!isInSession()) {
            if (callback != null) callback.onError(new MeetError(404, "no meet in progress"));
            return;
        }
        if (peers == null || peers.isEmpty()) {
            if (callback != null) callback.onSuccess(null);
            return;
        }
        ArrayList<String> ids = new ArrayList<>();
        for (Participant p : peers) {
            ids.add(p.getRosterId());
        }
        ApiResponse response = client().send(new ApiRequest("UPDATE_MEET_ROSTER").put("board_id", binderId)
                .put("rosters", ids).put("is_voip_muted", mute));
        if (!response.isSuccess()) {
            if (callback != null) callback.onError(new MeetError(response.getErrorCode(), response.getErrorMessage()));
            return;
        }
        SessionParticipant me = getMyRoster();
        if (voipProvider != null && me != null && ids.contains(me.getRosterId())) {
            if (mute) {
                voipProvider.mute(callback);
            } else {
                voipProvider.unmute(callback);
            }
        } else if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /** True while the user's audio is joined to the meet through the VoIP engine. */
    public boolean isAudioJoined() {
        return voipProvider != null && voipProvider.isEnabled();
    }

    public boolean isNoAudio() {
        return isInSession() && !isAudioJoined();
    }

    /** Leaves the meet's audio and stays in the meet (the microphone is off, so muted). */
    /** Recording is available in meets when the org allows it. */
    public boolean isRecordingEnabled() {
        return AppContext.getInstance().getCapabilityState().isRecordEnabled();
    }

    /** Invites people to the meet's board by phone, email, name, org id or team. */
    public void inviteToMeet2(List<String> phones, List<String> emails, List<String> names, List<String> uniqueIds,
                              List<String> teams, String message, String extra, MeetCallback<Void> callback) {
        ApiRequest request = new ApiRequest("BOARD_INVITE").put("board_id", binderId).put("phone_numbers", phones)
                .put("emails", emails).put("names", names).put("unique_ids", uniqueIds).put("teams", teams);
        report(client().send(request), callback);
    }

    /** The host hands the presenter role to the participant. */
    public void setPresenterTo2(SessionParticipant roster) {
        report(client().send(new ApiRequest("UPDATE_MEET_ROSTER").put("board_id", binderId)
                .put("rosters", java.util.Collections.singletonList(roster.getRosterId())).put("is_presenter", true)), null);
    }

    /** The host hands the host role to the participant. */
    public void setHostTo2(SessionParticipant roster) {
        ApiResponse response = client().send(new ApiRequest("UPDATE_MEET_ROSTER").put("board_id", binderId)
                .put("rosters", java.util.Collections.singletonList(roster.getRosterId())).put("make_host", true));
        if (response.isSuccess()) {
            hostId = response.getData().getString("host");
        }
        report(response, null);
    }

    /** The host takes the participant out of the meet. */
    public void requestRosterVideo(SessionParticipant roster, app.meet.ResultCallback<Void> callback) {
        ApiResponse response = client().send(new ApiRequest("UPDATE_MEET_ROSTER").put("board_id", binderId)
                .put("rosters", java.util.Collections.singletonList(roster.getRosterId())).put("remove", true));
        if (callback == null) return;
        if (response.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    private void report(ApiResponse response, MeetCallback<Void> callback) {
        if (!response.isSuccess()) {
            logEvent("Meet", "roster change failed: " + response.getErrorMessage());
        }
        if (callback == null) return;
        if (response.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError(new MeetError(response.getErrorCode(), response.getErrorMessage()));
        }
    }

    /** Leaves the meet's audio, then tells the callback. */
    public void leaveAudio(MeetCallback<Void> callback) {
        leaveAudio();
        if (callback != null) callback.onSuccess(null);
    }

    public void leaveAudio() {
        if (voipProvider != null) {
            voipProvider.mute(null);
            voipProvider.setEnabled(false);
        }
    }

    /** Closes the meet: the host's close ends it for all, anyone else's leaves it. */
    public void closeMeet(boolean endForAll) {
        if (endForAll && isHost()) {
            endMeet(null);
        } else {
            leaveMeetGently((MeetCallback<Void>) null);
        }
    }

    /** The camera engine of the meet; null outside a meet. */
    public AVProvider getVideoProvider() {
        return isInSession() ? AVProvider.getInstance(AppContext.getAppContext(), null) : null;
    }

    private com.belrazo.binder.ui.meet.video.main.MainVideoView videoView;

    /** True once the user's video is on in the meet. */
    public boolean isVideoJoined() {
        return isVideoStarted();
    }

    /** The meet's main video; null when no meet is going on. */
    public com.belrazo.binder.ui.meet.video.main.MainVideoView getVideoView() {
        if (!isInSession()) return null;
        if (videoView == null) videoView = new com.belrazo.binder.ui.meet.video.main.MainVideoView(AppContext.getContext());
        return videoView;
    }

    public boolean isVideoStarted() {
        AVProvider video = getVideoProvider();
        return video != null && video.isVideoStarted();
    }

    /** True when the user's roster entry broadcasts the camera. */
    public boolean isCameraOn() {
        SessionParticipant me = getMyRoster();
        return me != null && me.getCameraStatus() == Participant.CameraStatus.InCameraOn;
    }

    /**
     * Starts the front camera and shows the user in the meet's video (layoutIndex is the tile the
     * view puts the own video in); fails when the device has no camera.
     */
    public void turnOnCamera(int layoutIndex, MeetCallback<Void> callback) {
        AVProvider video = getVideoProvider();
        if (video == null || !video.startVideo(CameraInfo.Facing.Front)) {
            if (callback != null) callback.onError(new MeetError(404, video == null ? "no meet in progress" : "no camera"));
            return;
        }
        logInfo("Video", "camera on in tile " + layoutIndex);
        updateMyVideo(true, callback);
    }

    /** Stops the camera; the user stays in the video session with the camera off. */
    public void turnOffMyVideo2(MeetCallback<Void> callback) {
        AVProvider video = getVideoProvider();
        if (video != null) {
            video.stopVideo();
        }
        updateMyVideo(false, callback);
    }

    private void updateMyVideo(boolean broadcast, MeetCallback<Void> callback) {
        if (!isInSession()) {
            if (callback != null) callback.onError(new MeetError(404, "no meet in progress"));
            return;
        }
        ApiResponse response = client().send(new ApiRequest("UPDATE_MEET_ROSTER").put("board_id", binderId)
                .put("is_in_video_session", true).put("is_broadcast", broadcast));
        if (callback == null) return;
        if (response.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError(new MeetError(response.getErrorCode(), response.getErrorMessage()));
        }
    }

    /** Leaves the meet; it goes on for the others. */
    public void leaveMeetGently(com.belrazo.meetsdk.ActionListener<Void> listener) {
        leaveMeetGently(new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                listener.onCompleted(null);
            }

            @Override
            public void onError(com.belrazo.meetsdk.MeetError error) {
                listener.onError(new com.belrazo.meetsdk.ActionError(error.getCode(), error.getMessage()));
            }
        });
    }

    public void leaveMeetGently(MeetCallback<Void> callback) {
        finish("LEAVE_MEET_SESSION", callback);
    }

    /** The host ends the meet for everyone. */
    public void endMeet(MeetCallback<Void> callback) {
        finish("END_MEET_SESSION", callback);
    }

    private void finish(String type, MeetCallback<Void> callback) {
        if (!isInSession()) {
            if (callback != null) callback.onSuccess(null);
            return;
        }
        ApiResponse response = client().send(new ApiRequest(type).put("board_id", binderId));
        if (!response.isSuccess()) {
            if (callback != null) callback.onError(new MeetError(response.getErrorCode(), response.getErrorMessage()));
            return;
        }
        cleanup();
        if (callback != null) callback.onSuccess(null);
    }

    /** Forgets the meet and releases the audio engine. */
    public void cleanup() {
        if (binderId != null) {
            AVProvider.releaseInstance();
        }
        if (voipProvider != null) {
            voipProvider.setEnabled(false);
            voipProvider = null;
        }
        if (videoView != null) {
            videoView.setOwnerView(null);
            videoView = null;
        }
        binderId = null;
        sessionKey = null;
        meetUrl = null;
        hostId = null;
        recording = false;
        mPendingStart = false;
    }
}
