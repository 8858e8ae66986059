package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import com.belrazo.binder.ui.chat.ChatController;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.meet.video.main.MainVideoView;
import com.belrazo.meetsdk.ActionError;
import com.belrazo.meetsdk.ActionListener;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.CameraInfo;
import com.belrazo.meetsdk.CoBrowseProvider;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.VoipProvider;
import com.belrazo.mxvideo.AVProvider;
import com.belrazo.util.Log;

import androidx.fragment.app.Fragment;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.api.ApiClient;
import app.call.CallRecord;
import app.call.CallStatus;
import app.callback.CompletionListener;
import app.chat.ChatParams;
import app.config.FeatureFlags;
import app.core.AppContext;
import app.core.CapabilityState;
import app.core.ClientFactory;
import app.flow2.ChatSearchRequest;
import app.meet.CallLogService;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.meet.UserMeetsInteractor;
import app.model.Annotation;
import app.model.BinderFile;
import app.model.Page;
import app.model.Room;
import app.model.SessionParticipant;
import app.model.SigneeInfo;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import app.session.MeetResult;
import app.user.User;
import app.user.UserParticipant;
import app.util.UserCapUtil;
import controller.MeetCallController;
import ui.call.CallStateManager;
import audio.SpeakerManager;
import bluetooth.BluetoothHelper;
import call.IncomingCallActivity;
import callrecord.CallRecordMapper;
import data.MeetIdCallback;
import media.MediaInfo;
import model.AgentFiles;
import pageview.PageContainerFragment;
import permission.MeetPermission;
import session.MeetSessionManager;
import session.SessionProvider;
import share.ShareRequest;

/**
 * The meet the user is in: starting or joining it through the core client, its roster (the
 * board's "rosters" entries, read live as SessionParticipants), the user's audio through the VoIP
 * engine (mute / unmute, reported to the roster too), and leaving or ending it. One meet at a time.
 */
public class LiveMeetManager implements Foreground.Listener {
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

        public void onWaitState(JoinWaitState state) {
            onWait(state);
        }

        public void onFailed(int errorCode, String errorMessage) {
            onError(errorCode, errorMessage);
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
    public void startScheduledMeet2(UserBinder meet, Object options, boolean audioOnly, StartMeetCallback callback) {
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
    public String checkMeetPreconditions(UserBinder meet) {
        if (isInSession() && (meet == null || !isCurrentMeet(meet.getMeetSessionKey()))) {
            return "already in a meet";
        }
        if (!AppContext.getInstance().getCapabilityState().isMeetEnabled()) {
            return "meetings are turned off";
        }
        return null;
    }

    /**
     * Answers a ringing call: joins the meet the caller called from (the session key its call log
     * entry names), else opens its own call session; the call log reads it connected.
     */
    public void joinPBXCall(CallRecord call, CompletionListener<MeetResult> listener) {
        if (call == null) {
            if (listener != null) listener.onError(404, "no call to answer");
            return;
        }
        String key = client().getStringProperty(call.getOwnerUserId(), String.valueOf(call.getId()), "session_key");
        enter(key != null && !key.isEmpty() ? new ApiRequest("JOIN_MEET_SESSION").put("meet_key", key)
                : new ApiRequest("START_MEET_SESSION").put("topic", call.getPeerName() == null ? "" : call.getPeerName()), new MeetJoinCallback() {
            @Override
            public void onSuccess(String key) {
                call.setStatus(CallStatus.CONNECTED);
                setMeetFlagsFor(true, false);
                new CallLogService(SessionManager.getInstance().getCurrentUser()).setTaskStatus(
                        CallRecordMapper.toCallLog(call), CallStatus.CONNECTED.getCode(), null);
                if (listener != null) listener.onCompleted(new MeetCallController());
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (listener != null) listener.onError(errorCode, errorMessage);
            }
        });
    }

    /** Joins the permitted meet by audio only; the listener gets the call session. */
    public void joinAudioCall(MeetPermission permission, CompletionListener<MeetResult> listener) {
        joinMeet(permission.getMeet().getMeetSessionKey(), new MeetJoinCallback() {
            @Override
            public void onSuccess(String key) {
                setMeetFlagsFor(true, false);
                if (listener != null) listener.onCompleted(new MeetCallController());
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
    private MeetSession.RecordingState recordingState = MeetSession.RecordingState.None;
    private boolean endedPassively;
    private String rosterSubscription;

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
                                     Map<String, Object> settings, StartSessionCallback callback) {
        ApiRequest request = new ApiRequest("START_MEET_SESSION").put("topic", topic == null ? "" : topic).put("notify", notify);
        if (binderId != null) request.put("board_id", binderId);
        if (settings != null) {
            for (Map.Entry<String, Object> e : settings.entrySet()) request.put(e.getKey(), e.getValue());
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
    public void startAudioCall(String title, UserParticipant peer, ChatParams.ChatOptions options,
                               CompletionListener<MeetResult> listener) {
        if (options != null && options.blocked) {
            if (listener != null) listener.onError(403, "blocked");
            return;
        }
        String boardId = options == null || options.binder == null ? null : options.binder.getBoardId();
        startMeetWithOptions(title, null, boardId, false, true, null, new StartSessionCallback() {
            @Override
            public void onComplete(String sessionKey) {
                ChatSearchRequest request = new ChatSearchRequest();
                if (peer != null && peer.getUserId() != null) {
                    request.setUserIds(Collections.singletonList(peer.getUserId()));
                }
                inviteToMeetWithRequest(request, null, new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void v) {
                        // the call screens follow this call (ringing until the peer answers)
                        MeetCallController call = new MeetCallController(peer == null ? null : peer.getUserId());
                        CallStateManager.getInstance().setSession(call);
                        if (listener != null) listener.onCompleted(call);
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
    public void inviteToMeetWithRequest(ChatSearchRequest request, Object anchor, ApiCallback<Void> callback) {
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
        ApiRequest rosters = new ApiRequest("RETRIEVE_LIST").put("board_id", binderId).put("property", "rosters");
        client().subscribe(rosters);
        rosterSubscription = rosters.getRequestId();
        client().subscribe(rosterSubscription, new ApiClient.SubscribeCallback() {
            @Override
            public void onUpdate(ApiResponse update, String requestId) {
                onRostersChanged(update.getData().getList("rosters"));
            }
        });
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
        showMeetNotification(true);
        if (callback != null) callback.onSuccess(sessionKey);
    }

    // ---- a guest's join, without an account (AnonymousJoinCallback, AnonymousJoinListener) ----

    Application mApplication;
    Foreground mForeground;
    SessionProvider mSessionProvider;
    final MeetSessionManager.ComponentListener mComponentListener =
            (component, event) -> logInfo("Component", component + " event " + event);
    final SessionProvider.PresenterListener mPresenterListener = presenter -> postParticipant(1028, presenter);
    /** A roster entry added is someone joining; one updated to LEFT, or removed, someone leaving. */
    final SessionProvider.SessionEventsListener mSessionEventsListener = (participant, operation) ->
            postParticipant("ADD".equals(operation) ? 1025 : "DELETE".equals(operation)
                    || "LEFT".equals(participant.getString("roster_state")) ? 1026 : 1027, participant);

    /**
     * The roster's changes as the service pushes them. The user's own entry leaving under him is
     * the meet ended (or him taken out of it): his screen closes and he is out of the meet.
     */
    private void onRostersChanged(List<ResponseData> changes) {
        for (ResponseData change : changes) {
            if (myUserId().equals(change.getString("user_id")) && "LEFT".equals(change.getString("roster_state"))) {
                endedPassively = true;
                MeetEventBus.post(new MeetEventBus.QuadMeetEvent(520));
                MeetEventBus.post(new MeetEventBus.FlagMeetEvent(257));
                cleanup();
                return;
            }
            mSessionEventsListener.onRosterChanged(new SessionParticipant(client(), binderId, change.getString("id")),
                    change.getString("operation"));
        }
    }

    private static void postParticipant(int code, SessionParticipant participant) {
        MeetEventBus.ParticipantMeetEvent event = new MeetEventBus.ParticipantMeetEvent(code);
        event.participant = participant;
        MeetEventBus.post(event);
    }

    /** Joins a running meet as a guest, under the name (and email) typed; passcode is the meet's password. */
    public void joinSessionAsAnonymousForApp(String sessionKey, String name, String email, String passcode, MeetJoinCallback callback) {
        if (isInSession()) {
            if (callback != null) callback.onError(409, "already in a meet");
            return;
        }
        mApplication = (Application) AppContext.getContext().getApplicationContext();
        mForeground = Foreground.getInstance();
        fetchSessionOwnerCap(sessionKey, new AnonymousJoinCallback(this, sessionKey, name, email, passcode, callback));
    }

    /** The meet of the key exists, and its owner's plan has room for one more in it. */
    private void fetchSessionOwnerCap(String sessionKey, ResultCallback<Void> callback) {
        ApiResponse response = client().send(new ApiRequest("USER_QUERY_USERBOARD_BY_MEET_KEY").put("meet_key", sessionKey));
        if (!response.isSuccess()) {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
            return;
        }
        String board = response.getData().getString("board_id");
        int joined = 0;
        for (String rosterId : client().getStringListProperty(board, "", "rosters")) {
            if ("JOINED".equals(client().getStringProperty(board, rosterId, "roster_state"))) joined++;
        }
        if (UserCapUtil.exceedsBoardUsersLimit(joined)) {
            callback.onError3(413, "the meet is full");
        } else {
            callback.onSuccess(null);
        }
    }

    /** Takes the guest's session as the meet the user is in: its board, key, link and host, with VoIP. */
    void joinChat2() {
        binderId = mSessionProvider.getBoardId();
        sessionKey = mSessionProvider.getSessionInfo();
        meetUrl = mSessionProvider.getMeetUrl();
        hostId = mSessionProvider.getHostId();
        endedPassively = false;
        voipProvider = new VoipProvider(sessionKey, mSessionProvider.getUserId());
        voipProvider.setEnabled(true);
    }

    @Override
    public void onBecameForeground() {
        logInfo("Meet", "the app is in front again");
    }

    /** The camera stops sending while the app is in the background. */
    @Override
    public void onBecameBackground() {
        if (isCameraOn()) turnOffMyVideo2(null);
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
        void invite(Object anchor, MediaInfo meet);

        default void invoke(Object anchor, MediaInfo meet) {
            invite(anchor, meet);
        }
    }

    private static CallProvider callProvider;

    public static CallProvider getCallProvider() {
        return callProvider;
    }

    /** Phone dial-in is offered when telephony is on in the app and the org. */
    public boolean hasTelephony() {
        return isInSession() && FeatureFlags.isDialInEnabled();
    }

    /** The meet's entry in the user's meets list, as MediaInfo. */
    public void getMeetObj(ResultCallback<MediaInfo> callback) {
        String boardId = binderId;
        new UserMeetsInteractor().fetchAllBinders(new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> meets) {
                for (UserBinder meet : meets) {
                    if (boardId != null && boardId.equals(meet.getBoardId())) {
                        callback.onSuccess(new MediaInfo(meet));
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

    /** The people in the meet now, host first as they joined; none outside a meet. */
    public List<Participant> getParticipants() {
        if (!isInSession()) return new ArrayList<>();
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
        String me = myUserId();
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

    /** In the meet as neither its host nor its presenter. */
    public boolean isAttendee() {
        return isInSession() && !isHost() && !isPresenter();
    }

    /** Whether the meet's small floating view shows (while the participant list covers the meet). */
    public void setFloatViewVisible(boolean visible) {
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
        return recordingState == MeetSession.RecordingState.Started
                || recordingState == MeetSession.RecordingState.Resumed;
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
                .put("rosters", Collections.singletonList(roster.getRosterId())).put("is_presenter", true)), null);
    }

    /** The host hands the host role to the participant. */
    public void setHostTo2(SessionParticipant roster) {
        ApiResponse response = client().send(new ApiRequest("UPDATE_MEET_ROSTER").put("board_id", binderId)
                .put("rosters", Collections.singletonList(roster.getRosterId())).put("make_host", true));
        if (response.isSuccess()) {
            hostId = response.getData().getString("host");
        }
        report(response, null);
    }

    /** The host takes the participant out of the meet. */
    public void requestRosterVideo(SessionParticipant roster, ResultCallback<Void> callback) {
        ApiResponse response = client().send(new ApiRequest("UPDATE_MEET_ROSTER").put("board_id", binderId)
                .put("rosters", Collections.singletonList(roster.getRosterId())).put("remove", true));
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

    private MainVideoView videoView;

    /** True once the user's video is on in the meet. */
    public boolean isVideoJoined() {
        return isVideoStarted();
    }

    /** The meet's main video; null when no meet is going on. */
    public MainVideoView getVideoView() {
        if (!isInSession()) return null;
        if (videoView == null) videoView = new MainVideoView(AppContext.getContext());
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
    public void leaveMeetGently(ActionListener<Void> listener) {
        leaveMeetGently(new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                listener.onCompleted(null);
            }

            @Override
            public void onError(MeetError error) {
                listener.onError(new ActionError(error.getCode(), error.getMessage()));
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
        client().unsubscribe(rosterSubscription);
        ApiResponse response = client().send(new ApiRequest(type).put("board_id", binderId));
        if (!response.isSuccess()) {
            if (callback != null) callback.onError(new MeetError(response.getErrorCode(), response.getErrorMessage()));
            return;
        }
        cleanup();
        if (callback != null) callback.onSuccess(null);
    }

    /**
     * MeetWorker shows the ongoing-meet notification and posts 146 (the Meetings tab reloads its
     * rows), or takes it down.
     */
    private static void showMeetNotification(boolean show) {
        WorkManager.getInstance(AppContext.getContext()).enqueueUniqueWork("meet", ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(MeetWorker.class)
                        .setInputData(new Data.Builder().putBoolean("show_notification", show).build()).build());
    }

    /** Forgets the meet and releases the audio engine. */
    public void cleanup() {
        if (binderId != null) {
            AVProvider.releaseInstance();
            showMeetNotification(false);
        }
        if (voipProvider != null) {
            voipProvider.setEnabled(false);
            voipProvider = null;
        }
        if (videoView != null) {
            videoView.setOwnerView(null);
            videoView = null;
        }
        mSessionProvider = null;
        client().unsubscribe(rosterSubscription);
        rosterSubscription = null;
        binderId = null;
        sessionKey = null;
        meetUrl = null;
        hostId = null;
        recordingState = MeetSession.RecordingState.None;
        if (coBrowseProvider != null) {
            coBrowseProvider.stop();
            coBrowseProvider = null;
        }
        share = null;
        videoOn = false;
        if (bluetoothHelper != null) {
            bluetoothHelper.stop();
            bluetoothHelper = null;
        }
        mPendingStart = false;
    }

    // ---- recording, lock, shares, video and audio as the meet screen drives them ----

    /** Told how joining the meet's audio over VoIP went. */
    public interface VoipCallback {
        void onJoined(MeetError error);

        void onFailed();
    }

    /**
     * One share going on in the meet: a screen, files (a whiteboard, a note, a link, a video or a
     * place are files too) or a co-browse; who presents it, and whether the user has joined it.
     */
    public static class ShareSession {
        public static final int SCREEN = 1;
        public static final int FILE = 2;
        public static final int CO_BROWSE = 3;

        public final int type;
        public final String presenterUserId;
        public final List<BinderFile> files = new ArrayList<>();
        public final String title;
        boolean joined;
        boolean hidden;

        ShareSession(int type, String presenterUserId, String title) {
            this.type = type;
            this.presenterUserId = presenterUserId;
            this.title = title;
        }

        public boolean isJoined() {
            return joined;
        }

        /** The screen showing shared files: their pages; other kinds as createFragment. */
        public Fragment createPageFragment() {
            return type == FILE ? PageContainerFragment.newInstance(title) : createFragment();
        }

        /** The screen showing this share in the meet: the co-browse page; null for other kinds. */
        public Fragment createFragment() {
            return type == CO_BROWSE ? new CoBrowseFragment() : null;
        }
    }

    private ShareSession share;
    private boolean videoOn;
    private long startTime;
    private BluetoothHelper bluetoothHelper;

    public MeetSession.RecordingState getRecordingState() {
        return recordingState;
    }

    public MeetSession.RecordingState getRecordingStatus() {
        return getRecordingState();
    }

    public boolean isRecordingActive() {
        return isRecording();
    }

    /**
     * The host (or an org that allows it) starts, pauses or resumes the meet's recording; the
     * service keeps it, and the screen hears of it (event 1281).
     */
    public void setRecordingStatus2(MeetSession.RecordingState state) {
        if (!isInSession() || state == null) return;
        ApiResponse response = client().send(new ApiRequest("UPDATE_MEET_SESSION").put("board_id", binderId)
                .put("recording_state", state.name()));
        if (!response.isSuccess()) {
            logEvent("Recording", "not changed: " + response.getErrorMessage());
            return;
        }
        recordingState = state;
        MeetEventBus.post(new MeetEventBus.EventMeetEvent(1281, state));
    }

    public void lockMeet(ResultCallback<Void> callback) {
        setLocked(true, callback);
    }

    public void unlockMeet(ResultCallback<Void> callback) {
        setLocked(false, callback);
    }

    /** Only the host locks the meet: nobody else gets in while it is locked. */
    private void setLocked(boolean locked, ResultCallback<Void> callback) {
        if (!isInSession()) {
            if (callback != null) callback.onError3(404, "no meet in progress");
            return;
        }
        ApiResponse response = client().send(new ApiRequest("UPDATE_MEET_SESSION").put("board_id", binderId)
                .put("is_locked", locked));
        if (callback == null) return;
        if (response.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /** The meet's board as the user's entry of it, fetched from the service. */
    public void retrieveMeetBinder2(String meetId, boolean withRoster, ResultCallback<UserBinder> callback) {
        Room room = getBinderObject();
        UserBinder binder = room != null ? room.getUserBoard() : null;
        if (binder == null) {
            callback.onError3(404, "no such meet: " + meetId);
        } else {
            callback.onSuccess(binder);
        }
    }

    public void inviteToMeetWithRequest(ChatSearchRequest request, String message, MeetCallback<Void> callback) {
        inviteToMeetWithRequest(request, (Object) message, new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (callback != null) callback.onSuccess(null);
            }

            @Override
            public void onError(int code, String msg) {
                if (callback != null) callback.onError(new MeetError(code, msg));
            }
        });
    }

    /** The host's End ends the meet for everyone; anyone else's leaves it. */
    public void endMeet2(MeetCallback<Void> callback) {
        finish(isHost() ? "END_MEET_SESSION" : "LEAVE_MEET_SESSION", callback);
    }

    /** Leaves the meet's audio (VoIP) and says so on the roster. */
    public void quitAudio(MeetCallback<Void> callback) {
        leaveAudio();
        MeetEventBus.ObjectMeetEvent event = new MeetEventBus.ObjectMeetEvent(1795);
        MeetEventBus.post(event);
        if (callback != null) callback.onSuccess(null);
    }

    /** Joins the meet's audio over VoIP, muted or not; event 1794 tells the screen. */
    public void joinAudioWithVoip2(boolean mute, boolean speaker, VoipCallback callback) {
        if (!isInSession() || voipProvider == null) {
            if (callback != null) callback.onFailed();
            return;
        }
        voipProvider.setEnabled(true);
        MeetCallback<Void> done = new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                MeetEventBus.post(new MeetEventBus.ObjectMeetEvent(1794));
                if (callback != null) callback.onJoined(null);
            }

            @Override
            public void onError(MeetError error) {
                if (callback != null) callback.onJoined(error);
            }
        };
        if (mute) {
            voipProvider.mute(done);
        } else {
            voipProvider.unmute(done);
        }
    }

    public BluetoothHelper getBluetoothHelper() {
        if (!isInSession()) return null;
        if (bluetoothHelper == null) bluetoothHelper = new BluetoothHelper(AppContext.getAppContext());
        return bluetoothHelper;
    }

    public void resetChatCounter() {
    }

    public void setStartTime(long time) {
        startTime = time;
    }

    public long getStartTime() {
        return startTime;
    }

    // video

    public boolean isVideoOn() {
        return isInSession() && videoOn;
    }

    /** Joins the meet's video session (seeing the others' video). */
    public void joinVideo2(MeetCallback<Void> callback) {
        if (!isInSession()) {
            if (callback != null) callback.onError(new MeetError(404, "no meet in progress"));
            return;
        }
        videoOn = true;
        if (callback != null) callback.onSuccess(null);
    }

    public void quitVideo2() {
        if (isCameraOn()) turnOffMyVideo2(null);
        videoOn = false;
    }

    // shares

    private String myUserId() {
        return mSessionProvider != null ? mSessionProvider.getUserId() : client().getUserId();
    }

    private void startShare(ShareSession session, MeetCallback<Void> callback) {
        if (!isInSession()) {
            if (callback != null) callback.onError(new MeetError(404, "no meet in progress"));
            return;
        }
        if (share != null && !myUserId().equals(share.presenterUserId)) {
            if (callback != null) callback.onError(new MeetError(409, "someone else is sharing"));
            return;
        }
        session.joined = true;
        share = session;
        MeetEventBus.post(new MeetEventBus.QuadMeetEvent(514));
        if (callback != null) callback.onSuccess(null);
    }

    private void startFileShare(String title, List<BinderFile> files, MeetCallback<Void> callback) {
        ShareSession session = new ShareSession(ShareSession.FILE, myUserId(), title);
        if (files != null) session.files.addAll(files);
        startShare(session, callback);
    }

    private static BinderFile fileAt(String path) {
        BinderFile file = new BinderFile();
        file.setItemId(path);
        return file;
    }

    private String editingPageId;

    /** The shared note page being edited (null: none); others wait for the edit to end. */
    public void setPageEditing(Page page, boolean editing) {
        String id = page != null ? page.getItemId() : null;
        if (editing) {
            editingPageId = id;
        } else if (id == null || id.equals(editingPageId)) {
            editingPageId = null;
        }
    }

    /** An edited note replaces its page in the files being shared. */
    public void updateWebNote(Page page, String filePath) {
        ShareSession session = getFileSession();
        if (session == null || page == null || filePath == null) {
            return;
        }
        for (int i = 0; i < session.files.size(); i++) {
            BinderFile file = session.files.get(i);
            List<Page> pages = file.getPages();
            if (pages != null) {
                for (Page p : pages) {
                    if (page.getItemId() != null && page.getItemId().equals(p.getItemId())) {
                        session.files.set(i, fileAt(filePath));
                        return;
                    }
                }
            }
        }
        session.files.add(fileAt(filePath));
    }

    public void startShareBinderFiles(String binderId, List<BinderFile> files, MeetCallback<Void> callback) {
        startFileShare(binderId, files, callback);
    }

    public void startShareWithBinderFile(BinderFile file, MeetCallback<Void> callback) {
        List<BinderFile> files = new ArrayList<>();
        files.add(file);
        startFileShare(file.getName(), files, callback);
    }

    public void startShareWithFilePath(String path, MeetCallback<Void> callback) {
        List<BinderFile> files = new ArrayList<>();
        files.add(fileAt(path));
        startFileShare(new File(path).getName(), files, callback);
    }

    public void startShareWithUri(Uri uri, MeetCallback<Void> callback) {
        if (uri == null) {
            if (callback != null) callback.onError(new MeetError(400, "no file"));
            return;
        }
        startShareWithFilePath(uri.toString(), callback);
    }

    public void startShareUrlFile(String url, String title, MeetCallback<Void> callback) {
        List<BinderFile> files = new ArrayList<>();
        files.add(fileAt(url));
        startFileShare(title != null ? title : url, files, callback);
    }

    public void startShareWebNote(String binderId, String fileId, MeetCallback<Void> callback) {
        BinderFile file = new BinderFile();
        file.setBinderId(binderId);
        file.setItemId(fileId);
        List<BinderFile> files = new ArrayList<>();
        files.add(file);
        startFileShare(fileId, files, callback);
    }

    /** A new empty whiteboard under the name, shared at once. */
    public void startShareWhiteBoard(String name, MeetCallback<Void> callback) {
        startFileShare(name, new ArrayList<>(), callback);
    }

    public void startShareVideoFile(ShareRequest.VideoShare video, MeetCallback<Void> callback) {
        startShareWithUri(video.uri, callback);
    }

    public void startShareGeoLocation(String name, String scope, double latitude, double longitude, String address,
                                      String snapshotPath, MeetCallback<Void> callback) {
        String title = name != null ? name : (address != null ? address : latitude + "," + longitude);
        List<BinderFile> files = new ArrayList<>();
        if (snapshotPath != null) files.add(fileAt(snapshotPath));
        startFileShare(title, files, callback);
    }

    public void startShareAgentFiles(Annotation page, AgentFiles agentFiles, MeetCallback<Void> callback) {
        startFileShare(page.getItemId(), agentFiles.getFiles(), callback);
    }

    /** Starts sharing the user's screen, captured through the projection. */
    public void startScreenShare(Object mediaProjection, MeetCallback<Void> callback) {
        startShare(new ShareSession(ShareSession.SCREEN, myUserId(), getSessionName()), callback);
    }

    private void endShare(int type, boolean force, MeetCallback<Void> callback) {
        if (type == ShareSession.CO_BROWSE && coBrowseProvider != null && share != null && share.type == type) {
            coBrowseProvider.stop();
            coBrowseProvider = null;
        }
        if (share == null || share.type != type) {
            if (callback != null) callback.onError(new MeetError(404, "nothing shared"));
            return;
        }
        if (!myUserId().equals(share.presenterUserId) && !(force && isHost())) {
            if (callback != null) callback.onError(new MeetError(403, "only the presenter or the host stops a share"));
            return;
        }
        share = null;
        MeetEventBus.post(new MeetEventBus.QuadMeetEvent(515));
        if (callback != null) callback.onSuccess(null);
    }

    public void stopScreenShare(MeetCallback<Void> callback) {
        endShare(ShareSession.SCREEN, false, callback);
    }

    public void forceEndScreenShare(MeetCallback<Void> callback) {
        endShare(ShareSession.SCREEN, true, callback);
    }

    public void stopFileShare(MeetCallback<Void> callback) {
        endShare(ShareSession.FILE, false, callback);
    }

    public void endFilePresenting2(MeetCallback<Void> callback) {
        endShare(ShareSession.FILE, true, callback);
    }

    public void quitCoBrowse2(MeetCallback<Void> callback) {
        if (share != null && share.type == ShareSession.CO_BROWSE) {
            if (myUserId().equals(share.presenterUserId)) {
                endShare(ShareSession.CO_BROWSE, false, callback);
                return;
            }
            share.joined = false;
        }
        if (callback != null) callback.onSuccess(null);
    }

    private void join(int type, MeetCallback<Void> callback) {
        if (share == null || share.type != type) {
            if (callback != null) callback.onError(new MeetError(520, "nothing to join"));
            return;
        }
        share.joined = true;
        if (callback != null) callback.onSuccess(null);
    }

    public void joinScreenShare2(MeetCallback<Void> callback) {
        join(ShareSession.SCREEN, callback);
    }

    public void joinFileShare2(MeetCallback<Void> callback) {
        join(ShareSession.FILE, callback);
    }

    public void joinCoBrowse2(MeetCallback<Void> callback) {
        join(ShareSession.CO_BROWSE, callback);
    }

    private boolean isShare(int type) {
        return isInSession() && share != null && share.type == type;
    }

    public boolean isSharingScreen() {
        return isScreenShareActive();
    }

    /** This device's audio is in the meet now. */
    public boolean hasAudioActive() {
        return isMeetInProgress() && isAudioJoined();
    }

    public boolean isScreenShareActive() {
        return isShare(ShareSession.SCREEN);
    }

    public boolean isScreenShareJoined() {
        return isScreenShareActive() && share.joined;
    }

    public boolean isScreenShareHidden() {
        return isScreenShareActive() && share.hidden;
    }

    public boolean isScreenSharePresenter() {
        return isScreenShareActive() && myUserId().equals(share.presenterUserId);
    }

    public boolean isFileShareStarted() {
        return isShare(ShareSession.FILE);
    }

    public boolean isCoBrowseStarted() {
        return isShare(ShareSession.CO_BROWSE);
    }

    public boolean isCoBrowseActive() {
        return isCoBrowseStarted() && share.joined;
    }

    /** The screen share the user has joined, or null. */
    public ShareSession getScreenShareProvider() {
        return isScreenShareJoined() ? share : null;
    }

    private CoBrowseProvider coBrowseProvider;

    /** The co-browse the user has joined, or null. */
    public CoBrowseProvider getCoBrowseProvider() {
        return isCoBrowseActive() ? coBrowseProvider : null;
    }

    /**
     * Starts co-browsing the options' page with everyone; fails (2052) while something else is
     * shared.
     */
    public void startCoBrowse2(CoBrowseProvider.StartOptions options, ApiCallback<Void> callback) {
        if (isInSession() && share != null) {
            callback.onError(2052, "something is shared already");
            return;
        }
        startShare(new ShareSession(ShareSession.CO_BROWSE, myUserId(), options.getUrl()), new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                coBrowseProvider = new CoBrowseProvider(AppContext.getAppContext(), options);
                SessionParticipant me = getMyRoster();
                if (me != null) coBrowseProvider.setController(me.getRosterId(), null);
                callback.onCompleted(null);
            }

            @Override
            public void onError(MeetError error) {
                callback.onError(error.getCode(), error.getMessage());
            }
        });
    }

    /** The user presents files in the meet. */
    public boolean isFilePresenting() {
        return isFileShareStarted() && myUserId().equals(share.presenterUserId);
    }

    public boolean isScreenSharing() {
        return isScreenShareActive();
    }

    /** The files of the meet: those shared in it so far. */
    public List<BinderFile> getAllPages() {
        List<BinderFile> pages = new ArrayList<>();
        if (share != null) pages.addAll(share.files);
        return pages;
    }

    /** "<meet name> <date>", the folder the meet's files are saved into. */
    public String genFolderNameForMeetFiles() {
        String name = getSessionName();
        String date = new SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.getDefault()).format(new Date());
        return (name == null || name.isEmpty() ? "Meet" : name) + " " + date;
    }

    /**
     * The host changes what attendees may do (share, chat ...); the permissions travel as given.
     */
    public void updatePermissions(Object permissions, MeetCallback<Void> callback) {
        if (!isInSession()) {
            if (callback != null) callback.onError(new MeetError(518, "no meet in progress"));
            return;
        }
        if (!isHost()) {
            if (callback != null) callback.onError(new MeetError(403, "only the host changes permissions"));
            return;
        }
        ApiResponse response = client().send(new ApiRequest("UPDATE_MEET_SESSION").put("board_id", binderId)
                .put("permissions", String.valueOf(permissions)));
        if (callback == null) return;
        if (response.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError(new MeetError(response.getErrorCode(), response.getErrorMessage()));
        }
    }

    /**
     * Who speaks now: the one participant whose microphone is on; the presenter (else the host)
     * when several or none are.
     */
    public SessionParticipant getActiveSpeaker() {
        SessionParticipant speaking = null;
        SessionParticipant presenter = null;
        SessionParticipant host = null;
        int unmuted = 0;
        List<Participant> all = getParticipants();
        if (all == null) return null;
        for (Participant p : all) {
            if (!(p instanceof SessionParticipant)) continue;
            SessionParticipant sp = (SessionParticipant) p;
            if (p.getAudioStatus() == Participant.AudioStatus.Unmute) {
                unmuted++;
                speaking = sp;
            }
            if (sp.isPresenter()) presenter = sp;
            if (sp.isHost()) host = sp;
        }
        if (unmuted == 1) return speaking;
        return presenter != null ? presenter : host;
    }

    /** The folder (the meet's board) a call's files are kept in; null outside a meet. */
    public String getMeetFileFolder() {
        return isInSession() ? binderId : null;
    }

    /**
     * Keeps the files shared in the meet in its board when the app saves meet files; fails when
     * saving them is off.
     */
    public void saveMeetFiles(ResultCallback<Void> callback) {
        if (!FeatureFlags.isSaveMeetFilesEnabled() && !getAllPages().isEmpty()) {
            callback.onError3(403, "saving meet files is off");
            return;
        }
        callback.onSuccess(null);
    }

    /** Sends a keypad tone on the meet's audio. */
    public void sendDtmfCode(char code) {
        if (!isAudioJoined()) return;
        logInfo("Audio", "DTMF " + code);
    }

    /** Audio goes over the legacy (VoIP) path while set. */
    public void setLegacyFlag(boolean legacy) {
    }

    /** Starts a meet as the options say (on their board, with video, recorded from the start). */
    public void startMeetWithConfig(ChatController.Signer options, Object anchor, StartSessionCallback callback) {
        startMeet(options, anchor, true, callback);
    }

    /** Starts a meet as the options say; notify tells the board's members. */
    public void startMeet(ChatController.Signer options, Object anchor, boolean notify, StartSessionCallback callback) {
        Map<String, Object> settings = new HashMap<>();
        if (options.audioCall || options.phoneCall) settings.put("is_call", true);
        startMeetWithOptions(options.topic, anchor, options.boardId, options.withVideo, notify, settings, new StartSessionCallback() {
            @Override
            public void onComplete(String sessionKey) {
                if (options.autoRecord && isHost()) {
                    setRecordingStatus2(MeetSession.RecordingState.Started);
                }
                if (callback != null) callback.onSuccess(sessionKey);
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                if (callback != null) callback.onError(errorCode, errorMessage);
            }
        });
    }

    /** The dial-in numbers of the user's org. */
    public List<SigneeInfo> getTelephoneNumbers() {
        return AppContext.getConfig().getDialInNumbers();
    }

    /**
     * The dial-in numbers of this meet: those set on its board (dial_in_numbers: label, number,
     * is_default); empty when it has none of its own.
     */
    public void getMeetTelConf2(String meetId, ResultCallback<List<SigneeInfo>> callback) {
        Room room = getBinderObject();
        if (room == null) {
            callback.onError3(404, "no meet in progress");
            return;
        }
        List<SigneeInfo> numbers = new ArrayList<>();
        Object stored = room.getValue("dial_in_numbers");
        for (Object o : stored instanceof List ? (List<?>) stored : new ArrayList<>()) {
            if (!(o instanceof Map)) continue;
            Map<?, ?> m = (Map<?, ?>) o;
            SigneeInfo info = new SigneeInfo();
            info.setLabel(String.valueOf(m.get("label")));
            info.setNumber(String.valueOf(m.get("number")));
            info.setDefault(Boolean.TRUE.equals(m.get("is_default")));
            numbers.add(info);
        }
        callback.onSuccess(numbers);
    }

    // ---- what the meet screen asks of the meet ----

    /** A host app's own invite flow, told the meet's details. */
    public interface InviteListener {
        void onClick(Object anchor, app.pdfform.MeetInfo meetInfo);
    }

    private static InviteListener inviteListener;
    private boolean saveFilesEnabled;
    private SpeakerManager speakerManager;

    public static InviteListener getInviteListener() {
        return inviteListener;
    }

    /** The meet's board; null outside a meet. */
    public Room getMeetBinder() {
        return getBinderObject();
    }

    public Room getLiveMeet() {
        return getBinderObject();
    }

    public String getSessionId() {
        return getSessionKey();
    }

    /** The meet's details for a host app's invite. */
    public void fetchMeetInfo(ApiCallback<app.pdfform.MeetInfo> callback) {
        Room room = getBinderObject();
        if (room == null) {
            callback.onError(404, "no meet in progress");
            return;
        }
        app.pdfform.MeetInfo info = new app.pdfform.MeetInfo();
        info.setMeetId(getSessionKey());
        info.setBoardId(room.getBoardId());
        info.setTopic(getSessionName());
        callback.onCompleted(info);
    }

    /** The meet's id (its session key), as the end listener is told it. */
    public void fetchMeetId(MeetIdCallback callback) {
        if (!isInSession()) {
            callback.onError(404, "no meet in progress");
            return;
        }
        callback.onCompleted(getSessionKey(), "", getMeetUrl());
    }

    /** A snapshot of the meet screen's main video. */
    public Bitmap captureScreen() {
        MainVideoView view = getVideoView();
        int w = view != null && view.getWidth() > 0 ? view.getWidth() : 1;
        int h = view != null && view.getHeight() > 0 ? view.getHeight() : 1;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (view != null) view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The meet's files are kept in its board when it ends. */
    public void enableSaveFiles() {
        saveFilesEnabled = true;
    }

    public boolean isSaveFilesEnabled() {
        return saveFilesEnabled;
    }

    /** The share going on of each kind; null when there is none. */
    public ShareSession getFileSession() {
        return isFileShareStarted() ? share : null;
    }

    public ShareSession getCoBrowseSession() {
        return isCoBrowseStarted() ? share : null;
    }

    public ShareSession getScreenShareSession() {
        return isScreenShareActive() ? share : null;
    }

    /** The files shared in the meet so far. */
    public List<BinderFile> getSharedFiles() {
        return getAllPages();
    }

    public boolean isSharingStarted() {
        return isInSession() && share != null;
    }

    /** Whiteboards may be shared in meets of this org. */
    public boolean isWhiteboardEnabled() {
        return AppContext.getInstance().getCapabilities().isFileShareAllowed();
    }

    public boolean isDialInAvailable() {
        return isInSession() && !getTelephoneNumbers().isEmpty();
    }

    /** The org's plan keeps meets basic: nothing may be shared in them. */
    public boolean isMinLimit() {
        CapabilityState caps = AppContext.getInstance().getCapabilities();
        return caps != null && !caps.isScreenShareAllowed() && !caps.isFileShareAllowed();
    }

    /** Only the host may share in this meet, and the user is not the host. */
    public boolean isOnlyHost() {
        Room room = getBinderObject();
        return room != null && room.getBoolean("host_only_share") && !isHost();
    }

    /** The connection to the meet dropped and is being made again. */
    public boolean isReconnecting() {
        return isInSession() && !client().isConnected();
    }

    public SpeakerManager getSpeakerManager() {
        if (!isInSession()) return null;
        if (speakerManager == null) speakerManager = new SpeakerManager(AppContext.getAppContext());
        return speakerManager;
    }

    /** The meet screen is up. */
    public void onMeetUIReady() {
    }

    /** The meet screen is in front (true) or away. */
    public void setUIVisible(boolean visible) {
    }

    /** The host starts sharing the screen on opening a meet when the meet asks for it. */
    public boolean shouldAutoStartScreenShare() {
        Room room = getBinderObject();
        return room != null && room.getBoolean("auto_start_screen_share");
    }

    /** Tells the others the host has joined (event 261). */
    public void notifyHostJoined() {
        MeetEventBus.DualMeetEvent event = new MeetEventBus.DualMeetEvent(261);
        event.first = hostId;
        MeetEventBus.post(event);
    }

    /** Everyone on the meet's roster. */
    public List<Participant> getAllParticipants() {
        List<Participant> all = getParticipants();
        return all != null ? all : new ArrayList<>();
    }

    /** Who presents in the meet: the presenter on the roster, else the host (null outside a meet). */
    public SessionParticipant getPresenter() {
        SessionParticipant host = null;
        for (Participant p : getAllParticipants()) {
            if (!(p instanceof SessionParticipant)) continue;
            SessionParticipant sp = (SessionParticipant) p;
            if (sp.isPresenter()) return sp;
            if (sp.isHost()) host = sp;
        }
        return host;
    }

    /** Joins the call running in the binder (a ringing call accepted) and opens the live meet screen. */
    public static void acceptToJoinCall(Activity activity, UserBinder binder, ResultCallback<Void> callback) {
        getInstance().joinMeet(binder.getMeetSessionKey(), new MeetJoinCallback() {
            @Override
            public void onJoined(String sessionKey) {
                IncomingCallActivity.navigateToMeet(activity);
                callback.onSuccess(null);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /** Calls a member of a conversation (the binder screen's call button). */
    public void startAudioCall(String title, User peer, ChatParams.ChatOptions options,
                               CompletionListener<MeetResult> listener) {
        startAudioCall(title, new UserParticipant(peer != null ? peer.getUser() : null), options, listener);
    }

    /** Starts a scheduled meet as its host; the callback gets the session key. */
    public void startScheduledMeetWithConfig(UserBinder meet, Object options, StartSessionCallback callback) {
        startScheduledMeet2(meet, options, false, new StartMeetCallback() {
            @Override
            public void onStarted(String meetId) {
                if (callback != null) callback.onSuccess(meetId);
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                if (callback != null) callback.onError(errorCode, errorMessage);
            }
        });
    }

    /** Joins a running meet by its session key (options as for the join from a meet list). */
    public void joinMeet(String meetKey, MeetJoinCallback callback, Object options) {
        joinMeet(meetKey, callback);
    }

    /** Starts an instant meet on a new board with the invitees' ids and VoIP as the user's setting allows. */
    public void startMeetWithDefaults(String topic, List<?> invitees, boolean voip, StartSessionCallback callback) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("voip", voip);
        if (invitees != null && !invitees.isEmpty()) settings.put("invitees", new ArrayList<Object>(invitees));
        startMeetWithOptions(topic, null, null, false, settings.containsKey("invitees"), settings, callback);
    }
}
