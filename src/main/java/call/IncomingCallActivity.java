package call;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.meet.LiveMeetActivity;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.model.BinderMember;
import cn.ActivityResolver;

/**
 * The ringer of an incoming meet (not a phone call: that is ui.call.IncomingCallActivity). It
 * shows who invites to which meet and the state of the account it rings for; what Accept and
 * Decline do, and what the meet is, come from the subclass. The presenter rings.
 */
public abstract class IncomingCallActivity extends AppCompatActivity implements View.OnClickListener {
    protected RingPresenter presenter;
    private TextView nameView;
    private TextView subtitleView;
    private TextView statusView;
    private View acceptButton;

    protected abstract String getCallerName();

    protected abstract String getMeetId();

    /** true: a meet (or a group call); false: a one-to-one call. */
    protected abstract boolean isCallMode();

    /** Who invites the user. */
    protected abstract BinderMember getInvitation();

    protected abstract boolean isMeetStarted();

    /** The meet rings for an account other than the signed-in one. */
    protected abstract boolean isInWaitingRoom();

    protected abstract boolean isAccountLoggedOut();

    protected abstract boolean canStartMeet();

    protected abstract void onDeclineClick(View view);

    protected abstract void onAcceptClick(View view);

    protected abstract void sendMenuAction(String menuId, boolean desktopMode);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setFinishOnTouchOutside(false);
        setContentView(LayoutRes.activity_incoming_call);
        nameView = findViewById(IdRes.tv_name);
        subtitleView = findViewById(IdRes.tv_subtitle);
        statusView = findViewById(IdRes.tv_status);
        acceptButton = findViewById(IdRes.btn_accept);
        acceptButton.setOnClickListener(this);
        findViewById(IdRes.btn_reject).setOnClickListener(this);
        showMeet();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (nameView != null) {
            showMeet();
        }
    }

    /** Fills the screen from the subclass's meet and account. */
    private void showMeet() {
        nameView.setText(getCallerName());
        BinderMember inviter = getInvitation();
        String kind = getString(isCallMode() ? StringRes.ring_incoming_meet : StringRes.ring_incoming_call);
        subtitleView.setText(inviter != null && inviter.getName() != null ? kind + " · " + inviter.getName() : kind);
        if (isAccountLoggedOut()) {
            statusView.setText(StringRes.session_expired);
        } else if (isInWaitingRoom()) {
            statusView.setText(StringRes.ring_other_account);
        } else if (isMeetStarted()) {
            statusView.setText(StringRes.ring_meet_started);
        } else {
            statusView.setText(null);
        }
        acceptButton.setEnabled(canStartMeet() || isMeetStarted() || isInWaitingRoom());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.btn_accept) {
            onAcceptClick(v);
        } else if (v.getId() == IdRes.btn_reject) {
            onDeclineClick(v);
        }
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            presenter.detach();
        }
        super.onDestroy();
    }

    /** Stops ringing and closes the ringer. */
    public void dismiss() {
        if (presenter != null) {
            presenter.setMuted(true);
        }
        finish();
    }

    /** The account's session has ended: Log In opens sign-in for that email; the ringer closes either way. */
    public void showSessionExpiredDialog(Activity activity, String email) {
        new AlertDialog.Builder(activity)
                .setTitle(StringRes.session_expired)
                .setMessage(StringRes.To_continue_please_log_in_again)
                .setPositiveButton(StringRes.Log_In, (dialog, which) -> {
                    Intent login = new Intent(activity, ActivityResolver.getActivityClass(ActivityResolver.LOGIN));
                    login.putExtra("email", email);
                    activity.startActivity(login);
                    dismiss();
                })
                .setNegativeButton(StringRes.Dismiss, (dialog, which) -> dismiss())
                .setCancelable(false)
                .show();
    }

    /** Opens the live meet screen of the meet just joined. */
    public static void navigateToMeet(Activity activity) {
        BinderNavigator.open(activity, LiveMeetActivity.class, null);
    }
}
