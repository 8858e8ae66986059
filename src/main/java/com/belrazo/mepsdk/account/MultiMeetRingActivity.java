/*
 * Incoming-call ringer for a meeting addressed to one of several signed-in accounts. The meeting
 * comes from a Parceler-wrapped MeetBinderObjectVO in the intent, and the target account from its
 * "account_id" extra. A new intent re-reads both and rebuilds the MeetCallHandler presenter.
 * Accepting verifies the account: for the current user the call is started or joined here, while
 * another account is switched to first and SwitchAccountCallback defers the join. Declining
 * switches accounts, dismisses or only mutes, depending on login state.
 */
package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.MeetBinderObjectVO;
import com.belrazo.util.Log;

import app.config.AppServices;
import app.config.FeatureFlags;
import app.config.IdRes;
import app.config.StringRes;
import app.core.AppContext;
import app.data.DataManager;
import app.links.DialogUtils;
import meet.AccountFinder;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.model.Account;
import app.model.BinderMember;
import model.MeetBinderObject;
import app.model.UserBinder;
import org.parceler.Parcels;
import server.ServerConfig;
import settings.MeetSettings;
import app.util.JoinHelper;
import app.util.SnackbarUtils;

import call.CallManager;
import call.IncomingCallActivity;

import com.belrazo.binder.ui.meet.LiveMeetManager;

import app.callback.CompletionListener;

import java.util.List;

public class MultiMeetRingActivity extends IncomingCallActivity {
    private static final String TAG = "MultiMeetRingActivity";
    /**
     * Progress shown during switchAccount. It is package-visible so SwitchAccountCallback can
     * dismiss it, and onDestroy dismisses it if it is still showing.
     */
    Snackbar progressSnackbar;
    /**
     * Built by createMeetObject from the intent. Every overridden query treats null as no meeting.
     */
    private MeetBinderObject meetObject;

    /**
     * Id of the account the ring targets. It is null when there is no intent or the extra is
     * missing.
     */
    private String getAccountId() {
        if (getIntent() == null) {
            return null;
        }
        return getIntent().getStringExtra("account_id");
    }

    /**
     * Both meetObject and account must be non-null, otherwise the method only logs. The call type
     * and meet id are captured now and carried by SwitchAccountCallback, so the join can run after
     * the switch relaunches the app.
     */
    private void switchAccount(final Account account) {
        if (meetObject == null) {
            Log.w(TAG, "switchAccount: invalid meet object!");
            return;
        }
        if (account == null) {
            Log.w(TAG, "switchAccount: invalid account object!");
            return;
        }
        boolean isVoIP = meetObject.isCall();
        String meetId = meetObject.getMeetId();
        Log.d(TAG, "switchAccount: isCall={}, meetId={}", isVoIP, meetId);
        progressSnackbar =
            FeatureFlags.showProgressSnackbar(MultiMeetRingActivity.this);
        progressSnackbar.show();

        ResultCallback<Void> listener = new SwitchAccountCallback(this, isVoIP, meetId, account);
        AccountManager.getInstance().switchAccount(account, false, listener);
    }

    /**
     * Used on decline when no user is logged in: it switches to the account registered for the
     * server's current base domain. Success closes the ringer and opens the main window. Logout or
     * error only closes the ringer, and with no matching account it dismisses at once.
     */
    private void switchToNextAccount() {
        Log.d(TAG, "switchToNextAccount: ");
        String baseDomain = ServerConfig.getInstance().getBaseDomain();
        Log.d(TAG, "switchToNextAccount: baseDomain={}", baseDomain);
        Account account = AccountManager.getInstance().getAccountByDomain(baseDomain);
        if (account != null) {
            // This snackbar is local rather than progressSnackbar, so onDestroy never dismisses
            // it. Each listener callback dismisses it itself.
            Snackbar progress =
                FeatureFlags.showProgressSnackbar(MultiMeetRingActivity.this);
            progress.show();

            AccountManager.SwitchListener listener = new AccountManager.SwitchListener() {
                @Override
                public void onSwitched(Account oldAccount, Account newAccount) {
                    Log.d(TAG, "onSwitched: show MEP window");
                    if (progress != null && progress.isShown()) {
                        progress.dismiss();
                    }
                    MultiMeetRingActivity.this.dismiss();
                    FeatureFlags.openMepWindow(MultiMeetRingActivity.this);
                }

                @Override
                public void onLoggedOut(Account account) {
                    Log.d(TAG, "onLoggedOut: ");
                    if (progress != null && progress.isShown()) {
                        progress.dismiss();
                    }
                    MultiMeetRingActivity.this.dismiss();
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (progress != null && progress.isShown()) {
                        progress.dismiss();
                    }
                    MultiMeetRingActivity.this.dismiss();
                }

                @Override
                public void onAccountUpdated(Account updatedAccount) {

                }
            };
            AccountManager.getInstance().switchAccountWithListener(account, listener);
        } else {
            Log.d(TAG, "onDecline: invalid account");
            dismiss();
        }
    }

    /**
     * The activity may be this ringer or, through PendingCallAction, another activity after an
     * account switch. dismissActivity then closes it only if it is a MultiMeetRingActivity.
     */
    final void startOrJoinCall(final Activity activity, final boolean isCall, final String meetId) {
        // The snackbar anchors on the activity's snackbarAnchor view if it has one, else on its
        // content root.
        View view = activity.findViewById(IdRes.snackbarAnchor);
        if (view == null) {
            view = activity.findViewById(android.R.id.content);
        }

        Snackbar progressSnack = SnackbarUtils.makeSnackbarAt(activity, view,
            activity.getString(StringRes.progressMessage), 0, true);
        // A call resolves the meet binder and tries a direct join, while a meeting sets meet flags
        // and joins through MeetCallHandler. A call is refused with an alert while the system
        // phone is in use, before any progress is shown.
        if (isCall) {
            if (AndroidUtils.isPhoneInUse(activity)) {
                Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
                MXAlertDialog.showAlert(AppContext.getContext(),
                    AppContext.getString(StringRes.phoneCallInProgress),
                    null);
                return;
            }

            progressSnack.show();

            ResultCallback<UserBinder> listener = new ResultCallback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder binder) {
                    Log.d(TAG, "retrieveMeetBinder: success");
                    DialogUtils.showBinder(binder);
                    boolean res = JoinHelper.tryJoin(binder, activity);
                    // If JoinHelper.tryJoin returns false, the call is accepted through
                    // LiveMeetManager instead, and the ringer is dismissed whether that succeeds
                    // or fails.
                    if (!res) {
                        ResultCallback<Void> listener = new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                dismissActivity(activity);
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                dismissActivity(activity);
                                ActivityNavigator.showToast(AppContext.getContext(),
                                    StringRes.joinFailed);
                            }
                        };
                        LiveMeetManager.acceptToJoinCall(activity, binder, listener);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "retrieveMeetBinder: errorCode={}, message={}", errorCode, errorMsg);
                    dismissActivity(activity);
                    ActivityNavigator.showToast(AppContext.getContext(),
                        StringRes.joinFailed);
                }
            };

            LiveMeetManager.getInstance().retrieveMeetBinder2(meetId, true, listener);
        } else {
            progressSnack.show();
            // set meet flags
            boolean video = MeetSettings.isVideoEnabled();

            // The video flag comes from the saved MeetSettings preference and is set before
            // joinMeet runs.
            LiveMeetManager.getInstance().setMeetFlagsFor(true, video);

            CompletionListener<Void> listener = new CompletionListener<Void>() {

                @Override
                public void onSuccess(Void aVoid) {
                    // The meeting screen opens before the ringer is dismissed.
                    IncomingCallActivity.navigateToMeet(activity);
                    dismissActivity(activity);
                }

                @Override
                public void onError(int code, String message) {
                    dismissActivity(activity);
                    ActivityNavigator.showToast(AppContext.getContext(), StringRes.joinFailed);
                }
            };

            // The account id comes from this ringer's own intent, not from the activity passed in.
            MeetCallHandler.joinMeet(getAccountId(), meetId, listener);
        }
    }

    /**
     * Publishes the meeting to CallManager as the current meet. With no intent, meetObject keeps
     * its previous value, null on first creation, and that value is still published.
     */
    private void createMeetObject() {
        if (getIntent() != null) {
            Intent intent = getIntent();
            Parcelable parcel = intent.getParcelableExtra("MeetBinderObjectVO");
            MeetBinderObjectVO objectVO = (MeetBinderObjectVO) Parcels.unwrap(parcel);
            meetObject = objectVO.toMeetBinderObject();
        } else {
            Log.e(TAG, "createMeetObj: invalid intent!");
        }
        CallManager.getInstance().setCurrentMeet(meetObject);
    }

    /**
     * Replaces any earlier presenter with a fresh MeetCallHandler for the current account id and
     * meeting, then starts it.
     */
    private void initPresenter() {
        String accountId = getAccountId();
        presenter = new MeetCallHandler(accountId, meetObject);
        presenter.start(null);
    }

    /**
     * Only ringer activities are dismissed; any other activity passed through startOrJoinCall
     * stays open.
     */
    private static void dismissActivity(Activity activity) {
        if (activity instanceof MultiMeetRingActivity) {
            MultiMeetRingActivity ringActivity = (MultiMeetRingActivity) activity;
            ringActivity.dismiss();
        }
    }

    @Override
    protected String getCallerName() {
        return meetObject != null ? meetObject.getDisplayName() : null;
    }

    @Override
    protected String getMeetId() {
        return meetObject != null ? meetObject.getMeetId() : null;
    }

    @Override
    protected boolean isCallMode() {
        // True for a meeting, or for a call with more than two members. For example, a call with 3
        // members gives true, while a call with 2 members gives false.
        return meetObject != null && (!meetObject.isCall() || meetObject.getMemberCount() > 2);
    }

    @Override
    protected BinderMember getInvitation() {
        return meetObject != null ? meetObject.getOwner() : null;
    }

    /**
     * Only a two-member call can count, and only when the other member's user binder is found by
     * getBinder or, failing that, by findBinder. Meetings and calls of any other size return
     * false.
     */
    @Override
    protected boolean isMeetStarted() {
        if (meetObject == null) {
            return false;
        }

        if (meetObject.isCall()) {
            List<BinderMember> members = meetObject.getMembers();
            if (members == null || members.size() != 2) {
                return false;
            }

            // one-2-one call
            for (BinderMember member : members) {
                if (!member.isCurrentUser()) {
                    UserBinder binder =
                        DataManager.getInstance().getBinderManager().getBinder(member.getUserId());
                    if (binder == null) {
                        binder =
                            DataManager.getInstance().getBinderManager().findBinder(member.getUserId());
                    }
                    if (binder != null) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    protected boolean isInWaitingRoom() {
        String accountId = getAccountId();
        Account account = new AccountFinder().findAccount(accountId);
        // A known account that is not the current user means the ring arrived for another account.
        // An unknown account gives false.
        return account != null ? !account.isCurrentUser() : false;
    }

    @Override
    protected boolean isAccountLoggedOut() {
        String accountId = getAccountId();
        Account account = new AccountFinder().findAccount(accountId);
        // Unknown accounts count as not logged out.
        return account != null ? account.getStatus() == Account.Status.LOGGED_OUT : false;
    }

    /**
     * A meeting that exists can always be started. A call needs the user online, exactly two
     * members, and the other member in the roster. An offline call reaches the else branch and
     * returns false, because isCall is true.
     */
    @Override
    protected boolean canStartMeet() {
        if (meetObject == null) {
            return false;
        }

        if (meetObject.isCall() && SessionManager.getInstance().getUserStatus().isOnline()) {
            List<BinderMember> members = meetObject.getMembers();
            if (members == null || members.size() != 2) {
                return false;
            }

            // one-2-one call
            for (BinderMember member : members) {
                if (!member.isCurrentUser()
                        && DataManager.getInstance().getRoster().getMember(member.getUserId()) != null) {
                    return true;
                }
            }
            return false;
        } else {
            return !meetObject.isCall();
        }
    }

    @Override
    protected void onDeclineClick(View view) {
        if (!AppServices.isUserLoggedIn()) {
            Log.d(TAG, "onDecline: current user is logged out");
            if (presenter != null) {
                presenter.setMuted(false);
            }
            switchToNextAccount();
        } else if (isAccountLoggedOut()) {
            Log.d(TAG, "onDecline: user logged out");
            dismiss();
        } else {
            if (presenter != null) {
                presenter.setMuted(true);
            }
        }
    }

    @Override
    protected void onAcceptClick(final View view) {
        if (meetObject == null) {
            Log.w(TAG, "onAccept: invalid meet object!");
            return;
        }

        final MultiMeetRingActivity activity = this;
        String accountId = getAccountId();
        // The account is null when the id is unknown. It is passed to FeatureFlags.verifyAccount,
        // which reports the selected account through the callback.
        final Account account = new AccountFinder().findAccount(accountId);
        final FeatureFlags.AccountCallback callback = new FeatureFlags.AccountCallback() {
            @Override
            public void onAccountSelected(Account selected) {

                boolean isVoIP = meetObject.isCall();
                String meetId = meetObject.getMeetId();

                // A selected current user joins directly unless its access token has timed out, in
                // which case the session-expired dialog shows. Any other selected account is
                // switched to first, and a null selection only logs.
                if (selected != null && selected.isCurrentUser()) {
                    Log.d(TAG, "onContinue: current user");
                    if (AccountManager.isSessionTimeout(selected.getAccessToken())) {
                        Log.d(TAG, "onContinue: session timeout");
                        activity.showSessionExpiredDialog(activity, selected.getEmail());
                    } else {
                        activity.startOrJoinCall(activity, isVoIP, meetId);
                    }
                } else if (selected != null) {
                    Log.d(TAG, "onContinue: switching to another account...");
                    switchAccount(selected);
                } else {
                    Log.w(TAG, "onContinue: invalid account!");
                }
            }

            // Cancelling leaves the ringer as it was.
            @Override
            public void onCancel() {

            }
        };

        FeatureFlags.verifyAccount(activity, account, callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The meeting and presenter are set before the base onCreate runs, so the overridden
        // getters and the presenter already hold values during it. The presenter attaches only
        // afterwards.
        createMeetObject();
        initPresenter();

        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate: ringer ui for multi-accounts");
        presenter.attach(this);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        // Dismisses only the switchAccount snackbar; the one from switchToNextAccount is local to
        // that method.
        if (progressSnackbar != null && progressSnackbar.isShown()) {
            progressSnackbar.dismiss();
            progressSnackbar = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is stored first, so createMeetObject and getAccountId read the new
        // meeting and account rather than the old ones.
        super.setIntent(intent);

        createMeetObject();
        initPresenter();

        super.onNewIntent(intent);
        presenter.attach(this);
    }

    @Override
    protected void sendMenuAction(String menuId, boolean desktopMode) {
        // Menu actions are forwarded to the presenter as alerts.
        presenter.showAlert(menuId, desktopMode);
    }
}
