/*
 * Ringing screen for an incoming call, given its CallRecord in the "call_item" extra. It plays a
 * looping ringtone and keeps the screen on only while resumed, and lets the user accept or
 * decline. Accepting joins through LiveMeetManager, stores the session in CallStateManager and
 * opens the call screen; declining goes through CallPresenterImpl, whose events close this screen.
 * From onCreate to onDestroy the record is kept as CallStateManager's last ringing call.
 */
package ui.call;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.widget.RoundedImageView;
import com.belrazo.util.Log;

import app.call.CallRecord;
import app.call.CallStatus;
import app.callback.CompletionListener;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.RawRes;
import app.config.ResourceIds;
import app.config.StringRes;
import app.session.MeetResult;

import app.util.ImageLoader;

import mehdi.sakout.fancybuttons.FancyButton;

public class IncomingCallActivity extends AppCompatActivity implements View.OnClickListener, IncomingCallView {
    private static final String TAG = IncomingCallActivity.class.getSimpleName();
    private FancyButton rejectButton;
    private FancyButton acceptButton;
    private CallRecord callRecord;
    private TextView nameView;
    private TextView subtitleView;
    private RoundedImageView avatarView;
    private TextView statusView;

    private CallPresenter presenter;
    private MediaPlayer ringPlayer;

    private void acceptCall() {
        // A non-null result from checkMeetPreconditions means the join cannot go ahead, so the tap
        // does nothing and the screen stays up.
        if (LiveMeetManager.getInstance().checkMeetPreconditions(null) != null) {
            return;
        }
        // join the call.
        LiveMeetManager.getInstance().joinPBXCall(callRecord, new CompletionListener<MeetResult>() {
            @Override
            public void onCompleted(MeetResult result) {
                // The session is stored before the call screen opens, since CallFragment.onCreate
                // falls back to getSession() when it has no record.
                CallStateManager.getInstance().setSession(result);
                BinderNavigator.openCallScreen(IncomingCallActivity.this, callRecord, null);
                IncomingCallActivity.super.finish();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // On error the ringing screen still closes, but no call screen is opened.
                IncomingCallActivity.super.finish();
            }
        });
    }

    private void rejectCall() {
        if (presenter != null) {
            presenter.rejectCall();
        }
    }

    private void cancelNotification() {
        if (callRecord != null) {
            NotificationManager m = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The notification id is the call id narrowed to int, keeping only its low 32 bits (an
            // id of 4294967297 gives 1), so it must match the id under which the notification was
            // posted.
            m.cancel((int) callRecord.getId());
        }
    }

    public static Intent createIntent(Context context, CallRecord call) {
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(17));
        if (call != null) {
            // "call_item" is the key onCreate reads back here and CallFragment reads from its
            // arguments.
            intent.putExtra("call_item", call);
        }
        // FLAG_ACTIVITY_NEW_TASK is required when the intent is started from a context that is not
        // an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes.btn_accept) {
            acceptCall();
        } else if (id == IdRes.btn_reject) {
            rejectCall();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Together these flags wake the device and show the screen over the lock screen.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setFinishOnTouchOutside(false); //cannot be dismissed by tapping outside
        setContentView(LayoutRes.activity_incoming_call);
        // The record is null when the extra is missing; the code after this checks for null before
        // using it.
        callRecord = getIntent().getParcelableExtra("call_item");

        CallStateManager.getInstance().setLastRingCall(callRecord);

        cancelNotification();
        // The ringtone is only prepared here. onResume starts it, onPause pauses it, and onDestroy
        // releases it.
        ringPlayer = MediaPlayer.create(this, RawRes.ringtone);
        ringPlayer.setLooping(true);

        nameView = (TextView) findViewById(IdRes.tv_name);
        subtitleView = (TextView) findViewById(IdRes.tv_subtitle);
        rejectButton = (FancyButton) super.findViewById(IdRes.btn_reject);
        rejectButton.setOnClickListener(this);
        acceptButton = (FancyButton) super.findViewById(IdRes.btn_accept);
        acceptButton.setOnClickListener(this);
        avatarView = (RoundedImageView) findViewById(IdRes.iv_avatar);
        statusView = findViewById(IdRes.tv_status);

        if (callRecord != null) {
            String peerName = callRecord.getPeerName();
            if (!TextUtils.isEmpty(peerName)) {
                nameView.setText(peerName);
            } else {
                nameView.setText(StringRes.unknown_caller);
            }

            // The default avatar stays in place unless the URL fetch succeeds.
            avatarView.setImageResource(ResourceIds.default_avatar);
            callRecord.fetchPeerAvatar(new CompletionListener<String>() {
                @Override
                public void onCompleted(String url) {
                    Log.i(TAG, "fetchPeerAvatar: completed");
                    ImageLoader.load(avatarView, url);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(TAG, "fetchPeerAvatar: errorCode={}, errorMsg={}", errorCode, errorMsg);
                }
            });
        }

        // The presenter is attached last, after the views exist, because its dismiss call finishes
        // this activity.
        presenter = new CallPresenterImpl();
        presenter.initialize(callRecord);
        presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        // This pairs with setLastRingCall in onCreate, so a destroyed screen is no longer reported
        // as ringing.
        CallStateManager.getInstance().setLastRingCall(null);
        if (presenter != null) {
            presenter.detachView();
            // Without unregistering, EventBus would keep delivering call events to this presenter.
            presenter.unregister();
        }
        if (ringPlayer != null) {
            ringPlayer.release();
            ringPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        clearKeepScreenOn();
        // Pausing keeps the playback position, so onResume continues the same looping sound.
        if (ringPlayer != null && ringPlayer.isPlaying()) {
            ringPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        addKeepScreenOn();
        if (ringPlayer != null && !ringPlayer.isPlaying()) {
            ringPlayer.start();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (callRecord != null) {
            CallStatus state = callRecord.getState();
            Log.i(TAG, "onStart: state={}", state);
            // If the call already reached an end state before this screen started, for example
            // when the caller hung up first, the screen closes at once.
            if (state != null && state.isTerminal()) {
                super.finish();
            }
        }
    }

    @Override
    public void onCallConnected() {
    }

    @Override
    public void onCallEnded() {
    }

    @Override
    public void showMessage(String message) {

    }

    @Override
    public void dismiss() {
        // Called by the presenter once the call is declined, canceled or not answered, or when declining it fails.
        super.finish();
    }

    /**
     * The screen-on flag is cleared in onPause and added in onResume, so it is held only while
     * this screen is in front.
     */
    private void clearKeepScreenOn() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void addKeepScreenOn() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
