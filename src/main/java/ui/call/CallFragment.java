/*
 * Call screen built on AbsMeetFragment for a call tracked by a CallRecord. onCreate takes the
 * record from the fragment arguments or, failing that, from the session held by CallStateManager,
 * and wraps that session in a LiveMeetPresenter that onViewCreated attaches and releaseResources
 * detaches. onConnectionStateChanged maps each CallStatus to a status text, a finishWithResult
 * step, ringtone play or media release, and dial pad visibility. updateCallDuration shows the
 * elapsed time once the call is connected and queues message 1004 on uiHandler one second later;
 * releaseResources removes that message.
 */
package ui.call;

import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.LiveMeetPresenter;
import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.meetsdk.Participant;
import com.belrazo.util.Log;

import app.call.CallRecord;
import app.call.CallStatus;
import app.call.CallType;
import app.config.IdRes;
import app.config.StringRes;
import app.core.AppContext;
import app.call.control.PeerCallController;
import app.session.MeetResult;
import controller.MeetCallController;

import java.util.List;

import app.util.ViewUtils;

public class CallFragment extends AbsMeetFragment {
    private static final String TAG = CallFragment.class.getSimpleName();

    private CallRecord callRecord;
    private String peerNumber;

    /**
     * Reads the "call_item" key, the same key IncomingCallActivity uses for its intent extra, and
     * gives null when the fragment has no arguments.
     */
    private CallRecord getCall() {
        Bundle args = super.getArguments();
        if (args == null) {
            return null;
        }
        return args.getParcelable("call_item");
    }

    private String getPeerNumber() {
        Bundle args = super.getArguments();
        if (args == null) {
            return null;
        }
        return args.getString("call_peer_number");
    }

    @Override
    protected void leaveIfAlone() {
        // A call placed is alone until the peer answers.
        if (callRecord != null && callRecord.getState() == CallStatus.RINGING) {
            return;
        }
        // Outside the ringing case, the screen closes only when LiveMeetManager reports no
        // recording in progress.
        if (!LiveMeetManager.getInstance().isRecording()) {
            closeActivity();
        }
    }

    @Override
    protected void updateCallDuration() {
        if (callRecord == null) {
            Log.w(TAG, "updateCallDuration: no call object");
            return;
        }

        // The clock needs both a known start time and a CONNECTED state; in any other state the
        // status text replaces it.
        if (callStartTime > 0 && callRecord.getState() == CallStatus.CONNECTED) {
            if (callDurationView != null) {
                // Elapsed milliseconds are turned into whole seconds for formatElapsedTime, so a
                // call that started 65,000 ms ago gives 65 s and shows "01:05".
                callDurationView.setText(DateUtils.formatElapsedTime((System.currentTimeMillis() - callStartTime) / 1000));
                callDurationView.setVisibility(View.VISIBLE);
            }
            if (callStatusView != null) {
                callStatusView.setVisibility(View.GONE);
            }
        } else {
            if (callDurationView != null) {
                callDurationView.setVisibility(View.GONE);
            }
            if (callStatusView != null) {
                callStatusView.setVisibility(View.VISIBLE);
            }
        }

        // Queuing message 1004 again one second later keeps the display ticking; releaseResources
        // removes pending 1004 messages to stop it.
        if (uiHandler != null) {
            Message msg = uiHandler.obtainMessage(1004, 1004, 0);
            uiHandler.sendMessageDelayed(msg, 1000);
        }
    }

    @Override
    protected void onConnectionStateChanged(CallStatus state) {

        Log.i(TAG, "updateCallState: state={}", state);

        if (state != null) {
            if (callStatusView != null) {
                callStatusView.setVisibility(View.VISIBLE);
            }

            switch (state) {
                case INITIALIZED:
                    break;
                case RINGING:
                    if (callStatusView != null) {
                        // The text changes only when isCallFinished() holds, that is, with no
                        // record or with an outgoing call; for an incoming call the status view is
                        // made visible but keeps its old text.
                        if (isCallFinished()) {
                            callStatusView.setText(StringRes.ringing);
                        }
                    }
                    break;
                case NO_ANSWER:
                    if (callStatusView != null) {
                        if (isCallFinished()) {
                            callStatusView.setText(StringRes.no_answer);
                        }
                    }
                    finishWithResult(0, 2000);
                    break;
                case DECLINED:
                    if (callStatusView != null) {
                        if (isCallFinished()) {
                            callStatusView.setText(StringRes.call_declined);
                        }
                    }
                    // The loading indicator appears only for an outgoing call that was declined.
                    if (callRecord != null && callRecord.isOutgoing() && meetPresenter != null) {
                        meetPresenter.showLoading();
                    }
                    finishWithResult(0, 2000);
                    break;
                case CANCELED:
                    if (callStatusView != null) {
                        if (isCallFinished()) {
                            callStatusView.setText(StringRes.call_canceled);
                        }
                    }
                    finishWithResult(0, 2000);
                    break;
                case FAILED:
                    // FAILED sets its text whenever the view exists. Where isCallFinished() holds,
                    // an alert waits and its button calls finishWithResult(0, 0); otherwise the
                    // call finishes with the same (0, 2000) arguments as the other end states.
                    if (callStatusView != null) {
                        callStatusView.setText(StringRes.call_failed);
                    }
                    if (isCallFinished()) {
                        MXAlertDialog.showAlert(AppContext.getContext(), AppContext.getString(StringRes.call_failed_message), new MXAlertDialog.ButtonListener() {
                            @Override
                            public void onButtonClicked() {
                                finishWithResult(0, 0);
                            }
                        });
                    } else {
                        finishWithResult(0, 2000);
                    }
                    break;
                case ENDED:
                    if (callStatusView != null) {
                        callStatusView.setText(StringRes.call_ended);
                    }
                    // Loading is shown only for PHONE calls when the screen is not already
                    // leaving.
                    if (callRecord != null && callRecord.getCallType() == CallType.PHONE && !isLeaving) {
                        if (meetPresenter != null) {
                            meetPresenter.showLoading();
                        }
                    }
                    finishWithResult(0, 2000);
                    break;
                case CONNECTED:
                    // The call's clock runs from when it connected, on this screen or before it opened.
                    if (callRecord != null) {
                        callStartTime = callRecord.getStartTime();
                    }
                    super.onConnectionStateChanged(state);
                    break;
                default:
                    super.onConnectionStateChanged(state);
                    break;
            }
        }

        // This runs after the switch for every state, null included: on a call where
        // isCallFinished() holds, RINGING starts the ringtone and any other state releases media
        // and the ripple.
        if (isCallFinished()) {
            if (state == CallStatus.RINGING) {
                playRingtone();
            } else {
                releaseMediaAndRipple();
            }
        }

        // DTMF stays enabled only while CONNECTED. A null state or any other state hides and
        // disables the dial pad below.
        boolean isDTMFEnabled = state == CallStatus.CONNECTED;
        if (callRecord != null && callRecord.getCallType() == CallType.UC) {
            // UC calls need no extra handling here
        }

        if (dialPadView != null) {
            dialPadView.setVisibility(state != CallStatus.CONNECTED ? View.GONE : View.VISIBLE);
            dialPadView.setEnabled(isDTMFEnabled);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When no save is pending and the host is not already finishing, the host is closed and
        // onCreate stops here, leaving callRecord unset and making no LiveMeetPresenter.
        if (!AppContext.isPendingSave() && !getHostActivity().isFinishing()) {
            getHostActivity().finish();
            return;
        }

        callRecord = getCall();
        peerNumber = getPeerNumber();

        Log.i(TAG, "onCreate: mCall={}", callRecord);

        MeetResult session = CallStateManager.getInstance().getSession();
        // Fallback when the arguments carry no record: the call comes from the current session,
        // and a MeetCallController session is checked last, so its call wins if both checks match.
        if (callRecord == null) {
            if (session instanceof PeerCallController) {
                PeerCallController c = (PeerCallController)session;
                callRecord = c.getCall();
            }
            if (session instanceof MeetCallController) {
                callRecord = ((MeetCallController) session).getCall();
            }
        }

        // The presenter is built on whatever session CallStateManager holds, which is null if none
        // has been set.
        meetPresenter = new LiveMeetPresenter(session);
        meetPresenter.initialize(null);
    }

    @Override
    public void onResume() {
        // On resume the start time is read again from the record and the one-second update is
        // queued, so the duration display continues after a pause.
        if (uiHandler != null && callRecord != null && callRecord.getState() == CallStatus.CONNECTED) {
            callStartTime = callRecord.getStartTime();
            Message msg = uiHandler.obtainMessage(1004, 1004, 0);
            uiHandler.sendMessageDelayed(msg, 1000);
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        List<Participant> list = LiveMeetManager.getInstance().getParticipants();
        // Because && binds tighter than ||, this reads as (more than two participants) or (not
        // recording). For example, two participants while recording take the dial pad branch.
        if (list != null && list.size() > 2 || !LiveMeetManager.getInstance().isRecording()) {
            showParticipantsTab();
        } else {
            // The dial pad is added only when its container holds no fragment yet, so a view
            // created again does not stack a second one.
            if (ViewUtils.findFragmentById(getHostFragmentManager(), IdRes.dialpad_container) == null) {
                showDialPad();
                dialPadView.setVisibility(View.VISIBLE);
                dialPadView.setEnabled(true);
            }
        }

        if (meetPresenter != null) {
            meetPresenter.attachView(this);
        }
    }

    @Override
    public void onDialDigits(String digit) {
        if (meetPresenter != null) {
            // Each dialed digit string is handed to the presenter's setHostName.
            meetPresenter.setHostName(digit);
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
    }

    @Override
    public void onMeetingReady() {
    }

    /** The call is over: the ringtone stops, the duration stops ticking, the presenter lets go. */
    @Override
    protected void releaseResources() {
        releaseMediaAndRipple();
        if (uiHandler != null) {
            uiHandler.removeMessages(1004);
        }
        if (meetPresenter != null) {
            meetPresenter.detachView();
        }
    }

    /**
     * True when there is no call record or the call is outgoing; the call's state is not
     * consulted.
     */
    private boolean isCallFinished() {
        return callRecord == null || callRecord.isOutgoing();
    }
}
