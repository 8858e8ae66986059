/*
 * Runs one peer call over a shared live meet: it wraps a CallRecord, keeps a BinderInteractor meet
 * session, and writes call-log status changes through BinderService as the call changes state. The
 * constructor registers with MeetEventBus and release() unregisters, so the participant, audio and
 * dual event handlers only receive events between those two points. Host and guest differ: the
 * host starts the meet session, invites the peer and logs ended or canceled on hangup, while a
 * guest logs an end only while still connected and then hands hangup to the base class. Static
 * helpers find or create a private chat with a peer and update call logs without needing an
 * instance.
 */
package app.call.control;

import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.util.Log;

import app.flow2.ChatSearchRequest;
import app.meet.BinderApi;
import app.meet.BinderInteractor;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.meet.UserBinderInteractorImpl;
import app.model.CallLog;
import app.model.SessionParticipant;
import app.model.UserBinder;
import app.meet.BinderService;
import app.user.User;

import app.callback.CompletionListener;

import peer.Peer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import callsession.CallSession;
import media.MediaInfo;

import org.greenrobot.eventbus.Subscribe;

import callcontrol.BaseCallController;
import app.session.MeetResult;

import app.call.CallRecord;
import callrecord.CallRecordMapper;
import app.call.CallStatus;

public class PeerCallController extends BaseCallController {
    private static final String LOG_TAG = "b";
    /** How long an unanswered call rings before it is logged as not answered. */
    private static final long RING_TIMEOUT_MS = 60 * 1000L;

    /**
     * Wrapped call record, read for status, peer and peer user id; getCallStatus and getPeer
     * handle it being null.
     */
    private CallRecord call;
    /**
     * Built once from call in the constructor.
     */
    private final CallLog callRecord;
    /**
     * Set in the constructor and nulled by endMeetSession; every user checks for null first, and
     * nothing here sets it again, so once ended it stays null for this controller.
     */
    private BinderInteractor meetSession;
    /**
     * Receives end and reconnect callbacks; cleared in release().
     */
    private MeetResult.CallStateListener listener;
    /**
     * Created with the no-argument constructor, so it binds to the constructing thread's Looper;
     * the ring timeout runs there.
     */
    private Handler handler = new Handler();

    /**
     * Lets release() unregister from MeetEventBus at most once.
     */
    private boolean eventBusRegistered;

    public PeerCallController(CallRecord call, CallSession callSession) {
        super(callSession);
        this.call = call;
        this.callRecord = CallRecordMapper.toCallLog(call);

        // Registration happens before the meet session is set up, so events can reach this
        // controller while the steps below are still running.
        MeetEventBus.register(this);
        eventBusRegistered = true;

        meetSession = new BinderInteractor();
        meetSession.registerListeners(null, null);
        meetSession.fetchDetails(LiveMeetManager.getInstance().getMeetFileFolder(), null);
        // Only the host starts the meet session during construction.
        if(LiveMeetManager.getInstance().isHost()) {
            startMeetSession();
        }
    }

    /**
     * Builds a ChatSearchRequest from the current user and the peer, then searches; the callback
     * gets the first match, a newly joined binder when create is true, or null when nothing
     * matched and create is false.
     */
    public static void findExistingPrivateChat(Peer peer, final boolean create, final ResultCallback<UserBinder> callback) {
        // A null peer is reported to the callback as error 404 and no search is made.
        if (peer == null) {
            Log.w(LOG_TAG, "checkPrivateChatExisting(), <peer> cannot be empty!");
            if (callback != null) {
                callback.onError3(404, "invalid peer user");
            }
            return;
        }

        final BinderApi binderApi = new UserBinderInteractorImpl();
        String myUserId = SessionManager.getInstance().getCurrentUser().getUserId();
        final ChatSearchRequest request = new ChatSearchRequest();
        List<String> userIds = new ArrayList<>();
        // The current user's id is added only when non-empty; it reaches the request only through
        // the user-id branch below.
        if (!TextUtils.isEmpty(myUserId)) {
            userIds.add(myUserId);
        }
        // Only User peers add search criteria, tried in order: user id, then unique id within its
        // org, then email. Example: a User with an empty user id, unique id "u1" and org "o1" sets
        // orgUsers to {o1=[u1]} and leaves userIds unset on the request.
        if (peer instanceof User) {
            String peerUserId = ((User) peer).getUser().getUserId();
            if (!TextUtils.isEmpty(peerUserId)) {
                userIds.add(peerUserId);
                request.setUserIds(userIds);
            } else if (!TextUtils.isEmpty(peer.getUniqueId())) {
                Map<String, List<String>> orgUsers = new HashMap<>();
                List<String> uniqueIds = new ArrayList<>();
                uniqueIds.add(peer.getUniqueId());
                orgUsers.put(peer.getOrgId(), uniqueIds);
                Log.i(LOG_TAG, "checkPrivateChatExisting: orgIds={}", orgUsers);
                request.setOrgUsers(orgUsers);
            } else if (!TextUtils.isEmpty(peer.getEmail())) {
                List<String> emails = new ArrayList<>();
                emails.add(peer.getEmail());
                request.setEmails(emails);
            }
        }
        binderApi.listBinderItems(request, new ResultCallback<List<UserBinder>>() {
            @Override
            public void onSuccess(List<UserBinder> children) {
                if (children != null && !children.isEmpty()) {
                    //has existing chat
                    UserBinder binder = children.get(0);
                    if (callback != null) {
                        callback.onSuccess(binder);
                    }
                } else if (create) {
                    // The same request is reused to join a binder when no existing chat was found.
                    binderApi.joinBinder(request, false, new ResultCallback<UserBinder>() {
                        @Override
                        public void onSuccess(UserBinder binder) {
                            if (callback != null) {
                                callback.onSuccess(binder);
                            }
                        }

                        @Override
                        public void onError3(int errorCode, String errorString) {
                            Log.e(LOG_TAG, "onError: errorCode={}, message={}", errorCode, errorString);
                            if (callback != null) {
                                callback.onError3(errorCode, errorString);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        // No match and no create still counts as success, so callers must accept a
                        // null binder.
                        callback.onSuccess(null);
                    }
                }
            }

            @Override
            public void onError3(int errorCode, String errorString) {
                Log.e(LOG_TAG, "onError: errorCode={}, message={}", errorCode, errorString);
                if (callback != null) {
                    callback.onError3(errorCode, errorString);
                }
            }
        });
    }

    /**
     * Sends the peer's user id to the meet session through syncItems; it returns silently when
     * there is no call, the id is empty or the meet session is gone, and the result is only
     * logged.
     */
    private void invitePeerToMeet() {
        Log.i(LOG_TAG, "invitePeerToMeet");
        if (call == null) {
            return;
        }
        String peerUserId = call.getPeerUserId();
        Log.i(LOG_TAG, "invitePeerToMeet: peerUserId={}", peerUserId);
        if (TextUtils.isEmpty(peerUserId)) {
            return;
        }
        if (meetSession != null) {
            meetSession.syncItems(null,
                    Arrays.asList(new String[]{peerUserId}),
                    null, null, null, 200, null,
                    false, false, true,
                    new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void abc) {
                            Log.d(LOG_TAG, "invitePeerToMeet: onCompleted");
                        }

                        @Override
                        public void onError3(int errorCode, String errorString) {
                            Log.e(LOG_TAG, "invitePeerToMeet: errorCode={}, message={}", errorCode, errorString);
                        }
                    });
        }
    }

    /**
     * Saves API_MXCallFlag as "false" on the meet session and ends the session only after the save
     * succeeds; on error the session is kept and the error is only logged.
     */
    private void switchToMeet() {
        if (meetSession == null) return;
        Map<String, String> settings = new HashMap<>();
        settings.put("API_MXCallFlag", Boolean.FALSE.toString());
        meetSession.saveSettings(settings, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(LOG_TAG, "switchToMeet: completed");
                endMeetSession();
            }

            @Override
            public void onError3(int errorCode, String errorString) {
                Log.e(LOG_TAG, "switchToMeet: errorCode={}, message={}", errorCode, errorString);
            }
        });
    }

    /**
     * Saves the meet files first; switching, the host's invite and ending the session all wait for
     * that save to succeed, and a failure only logs.
     */
    private void switchCallToMeet() {
        Log.i(LOG_TAG, "switchCall: switching");
        LiveMeetManager.getInstance().saveMeetFiles(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(LOG_TAG, "switchCallToMeet: completed");
                switchToMeet();
                if (LiveMeetManager.getInstance().isHost()) {
                    invitePeerToMeet();
                }
                endMeetSession();
            }

            @Override
            public void onError3(int errorCode, String errorString) {
                Log.e(LOG_TAG, "switchCallToMeet: errorCode={}, message={}", errorCode, errorString);
            }
        });
    }

    /**
     * Disconnects and nulls the session; repeated calls do nothing because the second call sees
     * null.
     */
    private void endMeetSession() {
        if (meetSession != null) {
            meetSession.disconnect();
            meetSession = null;
        }
    }

    /**
     * Converts the record to a CallLog on each call and sends the status code; when call or
     * newStatus is null it only logs, and callback is never invoked.
     */
    static public void updateCallLog(final CallRecord call, final CallStatus newStatus, final ResultCallback<Void> callback) {
        Log.i(LOG_TAG, "updateCallLog: newStatus={}", newStatus);
        CallLog logRecord = null;
        if (call != null) {
            logRecord = CallRecordMapper.toCallLog(call);
        }

        if (logRecord != null && newStatus != null) {
            BinderService.getInstance().getCallLogs().updateCallLogStatus(logRecord, newStatus.getCode(), callback);
        } else {
            Log.i(LOG_TAG, "updateCallLog: call log does not exist!");
        }
    }

    /**
     * Same as updateCallLog but also passes subState and resultReason; the same null handling
     * applies.
     */
    static public void updateCallLogDetails(CallRecord call, CallStatus newStatus, String subState, String resultReason,
                                            ResultCallback<Void> callback) {
        Log.i(LOG_TAG, "updateCallLog: newStatus={}", newStatus);
        CallLog logRecord = null;
        if (call != null) {
            logRecord = CallRecordMapper.toCallLog(call);
        }

        if (logRecord != null && newStatus != null) {
            BinderService.getInstance().getCallLogs().updateCallLogStatusDetails(logRecord, newStatus.getCode(), subState, resultReason, callback);
        } else {
            Log.i(LOG_TAG, "updateCallLog: call log does not exist!");
        }
    }

    @Override
    public void sendDtmfCode(char code) {
        Log.i(LOG_TAG, "sendDtmfCode: code={}", code);
        LiveMeetManager.getInstance().sendDtmfCode(code);
    }

    @Override
    public CallStatus getCallStatus() {
        // Null when there is no call record.
        CallStatus status = null;
        if (call != null) {
            status = call.getStatus();
        }
        return status;
    }

    @Override
    public void hangup2(CompletionListener<String> listener) {
        Log.i(LOG_TAG, "hangup() called with listener = {}" , listener);
        if(call == null) {
            Log.w(LOG_TAG, "hangup: invalid call");
            return;
        }
        // Set before the status is read, so the base class can see the call is ending.
        hangingUp = true;
        CallStatus status = call.getStatus();
        Log.i(LOG_TAG, "hangup: old state={}", status);
        // The host maps CONNECTED to ENDED and INITIALIZED, RINGING or CONNECTING to CANCELED;
        // other states write nothing, and this branch neither calls the base hangup nor uses
        // listener.
        if(LiveMeetManager.getInstance().isHost()) {
            if (status == CallStatus.CONNECTED) {
                // Update the call log status to be ended if the session is hosted by me
                updateCallLog(call, CallStatus.ENDED, null);
            }
            if(status == CallStatus.INITIALIZED || status == CallStatus.RINGING || status == CallStatus.CONNECTING) {
                updateCallLog(call, CallStatus.CANCELED, null);
            }
        } else {
            if(status == CallStatus.CONNECTED && isConnected()) { // only when still connected
                updateCallLog(call, CallStatus.ENDED, null);
            }
            // A guest delegates the rest of the hangup, including listener handling, to the base
            // class.
            super.hangup2(listener);
        }
    }

    @Override
    public void onCancel(final CompletionListener<Void> listener) {
    }

    @Override
    public MediaInfo getMediaInfo(){
        // Null when there is no call session.
        if (callSession != null) {
            return callSession.getMediaInfo();
        }
        return null;
    }


    @Override
    public Peer getPeer() {
        // Falls back to the base class peer when there is no call record.
        if(call != null) {
            return call.getPeer();
        } else {
            return super.getPeer();
        }
    }

    @Override
    public void setListener(MeetResult.CallStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onEnterCall() {
        super.onEnterCall();
        // Runs after the base entry so the meet files are saved once the call is entered.
        switchCallToMeet();
    }

    @Override
    protected void release() {
        // The base release runs first; clearing listener next stops later callbacks, then the meet
        // session ends and event registration is removed once.
        super.release();
        listener = null;
        endMeetSession();
        if (eventBusRegistered) {
            MeetEventBus.unregister(this);
            eventBusRegistered = false;
        }
    }

    @Subscribe
    public void onAudioEvent(MeetEventBus.ObjectMeetEvent event) {
        // event code 1794 turns the legacy flag on, 1795 turns it off
        switch (event.getCode()) {
            case 1794:
                LiveMeetManager.getInstance().setLegacyFlag(true);
                break;
            case 1795:
                LiveMeetManager.getInstance().setLegacyFlag(false);
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.QuadMeetEvent event) {
        event.getCode();
    }

    @Override
    protected void onCallEstablished() {
        // The host invites the peer before endMeetSession, since invitePeerToMeet needs a non-null
        // meet session.
        super.onCallEstablished();
        if (LiveMeetManager.getInstance().isHost()) {
            invitePeerToMeet();
        }
        endMeetSession();
    }

    @Override
    protected boolean onRosterLeft() {
        // A CONNECTED call is logged as ENDED only when the base class reports the roster leave
        // ended the call; that result is returned unchanged.
        boolean ended = super.onRosterLeft();
        if (ended && call != null) {
            CallStatus status = call.getStatus();
            Log.i(LOG_TAG, "onRosterLeft: old state={}", status);
            if (status == CallStatus.CONNECTED) {
                updateCallLog(call, CallStatus.ENDED, null);
            }
        }
        return ended;
    }

    @Override
    public void onSessionEnded() {
        Log.i(LOG_TAG, "onSessionEnded");
        // The listener is notified before release(), which clears it.
        if (listener != null) {
            listener.onCallEnded(null);
        }
        release();
    }

    @Override
    public void onConnectionStateChanged(CallSession.CallSessionState state) {
        super.onConnectionStateChanged(state);
        // The three reconnect outcomes are forwarded to listener; all other states are handled by
        // the base class only.
        switch (state) {
            case RECONNECTING:
                if(listener != null) {
                    listener.onReconnecting(this);
                }
                break;
            case RECONNECTED:
                if(listener != null) {
                    listener.onReconnected(this);
                }
                break;
            case RECONNECT_FAILED:
            case RECONNECT_TIMEOUT:
                if(listener != null) {
                    listener.onReconnectFailed(this);
                }
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.DualMeetEvent event) {
        // Dual events go straight to handleDualEvent.
        handleDualEvent(event);
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.ParticipantMeetEvent event) {
        switch (event.getCode()) {
            case 1025: // roster added
                // Escalates to a meet when the roster has more than two members, or when the added
                // participant is someone else still waiting to respond and more than two
                // participants exist. Example: a roster count of 3 switches on its own, while a
                // count of 2 needs the waiting-participant case with a participant count of 3.
                int memberCount = getRosterCount();
                boolean supplemented = !event.participant.isMyself() &&
                        event.participant.getInviteResponse() == SessionParticipant.InviteResponse.WAIT_FOR_RESPONSE;
                if (memberCount > 2
                        || (supplemented && getParticipantCount() > 2)) {
                    switchToMeet();
                    onCallEstablished();
                }
                break;
            case 1027: // roster removed
                onRosterLeft();
                break;
            default:
                break;
        }
    }

    @Override
    protected void startRingTimeout() {
        // After 60,000 ms a RINGING call is logged as NO_ANSWER and an INITIALIZED one as FAILED;
        // any other status is only logged. callSession and call are checked when the timer fires,
        // not when it is posted.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callSession != null && call != null) {
                    Log.w(LOG_TAG, "startTimer: timeout, the call will be auto ended");
                    CallStatus status = call.getStatus();
                    if (status == CallStatus.RINGING) {
                        updateCallLog(call, CallStatus.NO_ANSWER, null);
                    } else if (status == CallStatus.INITIALIZED) {
                        updateCallLog(call, CallStatus.FAILED, null);
                    } else {
                        Log.w(LOG_TAG, "startTimer: {} is ignoring", status);
                    }
                }
            }
        }, RING_TIMEOUT_MS);
    }

    /**
     * Returns the wrapped record, which may be null.
     */
    public CallRecord getCall() {
        return call;
    }
}
