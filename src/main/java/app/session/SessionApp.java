/*
 * Runs the application-wide session lifecycle: it finds expired sessions, unlinks them locally,
 * and sends the user to the login, sign-in-again or account-switch screens. A main-thread handler
 * runs a timeout check every 30 seconds, or at once on a forced broadcast, and branches on
 * site-name mode. The M0 path tracks timed-out accounts per domain; the M1 path uses one expired
 * flag. The fields sessionExpired, localUnlink, currentDialog, ringerDialog and
 * sessionTimedOutAccounts are shared state that onUserLoggedOut and onActivityResumed read to
 * choose what to show, and UI work needing an activity is queued on TaskQueue for the next resumed
 * one.
 */
package app.session;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import app.accountdelete.SignInAgainLauncher;
import app.base.BaseApplication;
import app.billing.BillingDialogFragment;
import app.taldanix.PendingFlowTagUtil;
import app.broadcast.LocalBroadcasts;
import app.callback.CompletionListener;
import app.callback.ContextAction;
import cf.FeatureUtils;
import app.common.PendingTask;
import app.config.AppServices;
import app.config.FeatureConfig;
import app.config.FeatureFlags;
import app.config.SessionHooks;
import app.core.AppContext;
import app.sdk.AppUtils;
import dialog.AlertDialogBuilder;
import app.domain.DomainConfig;
import app.files.WebFileSettings;
import app.meet.BinderLoader;
import app.logging.LogLevel;
import app.meet.TaldaNixManager;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.meetlink.MeetLinkDetector;
import app.model.Account;
import app.modules.ModuleManager;
import app.notification.NotificationHelper;
import app.resources.ResourceFlags;
import app.startup.StartupTasks;
import app.state.AppStateTracker;
import base.BaseActivity;
import app.user.UserProvider;
import app.util.ActivityAction;
import com.belrazo.binder.ui.action.ActionDetailsActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;
import app.util.Preferences;
import app.util.SessionStore;
import app.util.TaskQueue;
import app.util.AccountSettingsLauncher;

import call.IncomingCallActivity;

import com.google.android.material.snackbar.Snackbar;
import com.talmelor.central.auth.AuthProvider;
import com.talmelor.summitven.R;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIUtils;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.account.MultiMeetRingActivity;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.quicklink.QuickLinkHandler;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.belrazo.mepwl.notification.MEPNotificationActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.splash.SplashActivity;
import com.belrazo.util.Log;

import livechat.ClientDelegate;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public abstract class SessionApp extends BaseApplication
        implements SessionHooks.Hook,
        Application.ActivityLifecycleCallbacks,
        FeatureFlags.BillingCodeListener,
        FeatureFlags.BillingCheckListener,
        ModuleManager.ModuleInstallListener,
        ModuleManager.ModuleContextListener {
    private static final String TAG = "WLApp";

    /**
     * Message code of the timeout check; the handler posts the same code again after each run,
     * which makes the check periodic.
     */
    private static final int MSG_CHECKING_TIMEOUT = 100;

    /**
     * Timeout ringer dialog; package-private because TimeoutRingerCallback assigns it, and
     * onActivityDestroyed dismisses it together with its owner activity.
     */
    AlertDialog ringerDialog;

    /**
     * The session-expired dialog now on screen; while it is showing, showExpiredDialogForAccount
     * refuses to open another, and the check paths, the hide broadcast and showLoginPage dismiss
     * it.
     */
    private AlertDialog currentDialog;
    /**
     * True when the session was cleared by localUnlinkForM0 or localUnlinkForM1 instead of an
     * ordinary logout; onUserLoggedOut then skips resetting the preference key and clearing
     * notifications where those steps appear, and sets it back to false on every path it takes.
     */
    boolean localUnlink = false;
    /**
     * Set by the Foreground listener when the app comes to the foreground; onActivityResumed
     * copies and clears it, so only the first resume after that transition runs the foreground
     * work.
     */
    private boolean becomeForeground = false;
    /**
     * Last code passed to setBillingCode; onActivityResumed compares it with 80000 and 80010 and
     * sets it back to 0 only once the matching billing dialog was shown.
     */
    private int billingCode;
    /**
     * Expired flag: set by the local unlink paths and cleared by setSessionExpired(false) when an
     * expired dialog closes, the next timeout is checked or a switch succeeds; it selects the
     * logout branch and whether handleAllAccountState runs.
     */
    private boolean sessionExpired;
    /**
     * Maps the domain of each timed-out account to its stored timeout value; the M0 sweep fills
     * it, entries are removed as their dialog or switch is handled, and the smallest value picks
     * the account handled next.
     */
    Map<String, Long> sessionTimedOutAccounts = new HashMap<>(5);
    /**
     * Handles the forced timeout check and the hide-dialog action. A forced check is forwarded to
     * the main-thread handler with the optional "next_task_intent" parcelable as the message
     * object, so the dialog work happens on the UI thread.
     */
    private BroadcastReceiver timeoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrazo.ACTION_FORCE_CHECKING_SESSION_TIMEOUT".equals(action)) {
                Log.i(TAG, "onReceive: ACTION_FORCE_CHECKING_SESSION_TIMEOUT");
                Message m = Message.obtain();
                m.what = MSG_CHECKING_TIMEOUT;
                m.obj = intent.getParcelableExtra("next_task_intent");
                handler.sendMessage(m);
            } else if ("com.belrazo.action.HIDE_SESSION_TIMEOUT".equals(action)) {
                // dismiss the session timeout dialog
                if (currentDialog != null && currentDialog.isShowing()) {
                    currentDialog.dismiss();
                    currentDialog = null;
                }
            }
        }
    };

    /**
     * Shows a confirmation toast when a leave-message action is broadcast; it is registered only
     * when onCreate runs the full setup.
     */
    private BroadcastReceiver leaveMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.belrazo.action.call_leave_message".equals(intent.getAction())) {
                Log.i(TAG, "onReceive: ACTION_CALL_LEAVE_MESSAGE");
                UIUtils.showToast(getString(R.string.Message_Sent));
            }
        }
    };
    /**
     * Main-looper handler that drives the timeout check. Each handled check posts an empty message
     * 30000 ms later, so every follow-up run carries no intent and takes the sweep branch.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECKING_TIMEOUT:
                    // Site-name mode uses the per-account M0 path; otherwise the single-session M1
                    // path runs.
                    if (AndroidUtils.isSiteNameEnabled(SessionApp.this)) {
                        checkM0SessionTimeout((Intent) msg.obj);
                    } else {
                        checkM1SessionTimeout((Intent) msg.obj);
                    }

                    // Reposting from inside the handler keeps the loop going for as long as the
                    // process lives.
                    super.sendEmptyMessageDelayed(MSG_CHECKING_TIMEOUT, 30000L);
                    break;
            }
        }
    };

    @Override
    public void setBillingCode(int code) {
        billingCode = code;
    }

    /**
     * Switches to the given account after the current one timed out. The snackbar goes into an
     * AtomicReference so SwitchAccountCallback can dismiss it from its callbacks; it is created
     * only for a live activity and shown after the switch has started. A null account only logs a
     * warning.
     */
    private void switchFromCurrentTimeoutAccount(final Activity activity, final Account account) {
        Log.d(TAG, "switchFromCurrentTimeoutAccount: a={}, activity={}", account, activity);
        if (account != null) {
            AtomicReference<Snackbar> reference = new AtomicReference<>(null);
            if (!AndroidUtils.isActivityDead(activity)) {
                Snackbar snackBar = FeatureFlags.showSwitchingSnackbar(activity);
                reference.set(snackBar);
            }
            Log.d(TAG, "switchFromCurrentTimeoutAccount: switching to the next account...");
            AccountManager.getInstance().switchAccount(account, new SwitchAccountCallback(this, reference, activity, account));
            if (reference.get() != null) {
                reference.get().show();
            }
        } else {
            Log.w(TAG, "switchFromCurrentTimeoutAccount: invalid account!");
        }
    }

    /**
     * Decides which resumed activities may host the session-expired dialog: BaseActivity and
     * OnBoardingActivity instances may, all others may not. The incoming-call test comes first, so
     * it excludes that screen even when it would match one of the other types.
     */
    private boolean isSessionDialogOwner(Activity activity) {
        if (activity instanceof IncomingCallActivity) {
            return false;
        }

        if (activity instanceof BaseActivity) {
            return true;
        } else if (activity instanceof OnBoardingActivity) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * With a notification intent, it replaces any visible session dialog, reads the account from
     * the intent and loads its info; TimeoutCheckCallback then fetches the group and shows the
     * ringer dialog, falling back to showRingerDialog on error. Without an intent, it sweeps all
     * accounts and locally unlinks the earliest timed-out one.
     */
    private void checkM0SessionTimeout(Intent notificationIntent) {
        if (notificationIntent != null) {
            Log.d(TAG, "checkM0SessionTimeout: notificationIntent={}", notificationIntent);
            // check the previous session timeout dialog
            if (currentDialog != null && currentDialog.isShowing()) {
                Log.d(TAG, "checkM0SessionTimeout: dismiss old session timeout dialog");
                currentDialog.dismiss();
                currentDialog = null;
            }
            final Account account = FeatureFlags.getAccountFromIntent(notificationIntent);
            Log.d(TAG, "checkM0SessionTimeout: accountFromNotificationIntent={}, switch={}", account, FeatureFlags.isSwitchIntent(notificationIntent));
            if (account != null) {
                // The same PendingTask goes to the fallback dialog, to the group-based dialog and
                // from either one into handleTimeoutAction.
                final PendingTask pendingTask = new PendingTask(notificationIntent);
                Runnable showDialog = () -> showRingerDialog(account, pendingTask);
                account.loadAccountInfo(new TimeoutCheckCallback(this, account, pendingTask, showDialog));
            }
        } else {
            // Each timed-out account is recorded by domain with its timeout value, and its stored
            // timeout is cleared right after it is read; the map keeps the value for ordering.
            for (Account a:AccountManager.getInstance().getAccounts()) {
                if (AccountManager.isSessionTimedOut(a)) {
                    String domain = a.getDomain();
                    Log.d(TAG, "checkM0SessionTimeout: session expired in {}", domain);
                    sessionTimedOutAccounts.put(domain, AccountManager.getSessionTimeout(a));
                    AccountManager.clearSessionTimeout(domain);
                }
            }
            Log.d(TAG, "checkM0SessionTimeout: mSessionTimedOutList={}", sessionTimedOutAccounts);
            // Only the account with the smallest recorded value is unlinked in one sweep; for
            // example, with {x: 500, y: 200} it is y.
            Account a = getEarliestTimedOutAccount();
            if (a != null) {
                Log.d(TAG, "checkM0SessionTimeout: a={}", a);
                localUnlinkForM0(ActivityNavigator.getInstance().getTopActivity(), a);
            }
        }
    }

    /**
     * With a notification intent, it replaces any visible session dialog with a ringer dialog
     * whose accept button opens the logout onboarding screen, carrying the intent as a pending
     * task. Without an intent, it unlinks locally only when FeatureFlags reports the session as
     * expired.
     */
    private void checkM1SessionTimeout(Intent notificationIntent) {
        if (notificationIntent != null) {
            Log.d(TAG, "checkM1SessionTimeout: notificationIntent={}", notificationIntent);
            // check the previous session timeout dialog
            if (currentDialog != null && currentDialog.isShowing()) {
                Log.d(TAG, "checkM1SessionTimeout: dismiss old session timeout dialog");
                currentDialog.dismiss();
                currentDialog = null;
            }
            ringerDialog = FeatureFlags.createRingerDialogFromIntent(ActivityNavigator.getInstance().getTopActivity(), notificationIntent,
                    (dialog, which) -> onRingerAcceptClick(notificationIntent, dialog, which),
                    SessionApp::ignoreDialogDismiss);
        } else if (FeatureFlags.isSessionExpired()) {
            Log.i(TAG, "checkM1SessionTimeout: Session expired");
            localUnlinkForM1();
        }
    }

    /**
     * Clears the expired flag and then runs the M0 sweep for the next recorded timeout;
     * handleTimeoutAction calls it while the map still holds accounts.
     */
    private void checkNextTimeout() {
        Log.d(TAG, "checkNextTimeout: ");
        setSessionExpired(false);
        checkM0SessionTimeout(null);
    }

    /**
     * Creates a default and a high-priority notification channel on API 26 and above; older
     * versions have no channels and skip this. The high channel ID is the base ID plus "(HIGH)",
     * so "alerts" becomes "alerts(HIGH)", and that channel adds vibration, lights and a sound from
     * the app's resources.
     */
    private void createNotificationChannels(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String name = getString(R.string.app_name);
            String description = null;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            String channelHighId = channelId + "(HIGH)";
            String nameHigh = getString(R.string.app_name) + " High Priority";
            NotificationChannel channelHigh = new NotificationChannel(channelHighId, nameHigh, NotificationManager.IMPORTANCE_HIGH);
            channelHigh.setDescription(null);
            channelHigh.enableVibration(true);
            // Android reads this pattern as alternating wait and vibrate times in milliseconds,
            // starting with a wait; 32 entries of 1000 give 16 one-second buzzes with one-second
            // pauses between them.
            channelHigh.setVibrationPattern(new long[]{1000, 1000, 1000, 1000,
                    1000, 1000, 1000, 1000,
                    1000, 1000, 1000, 1000,
                    1000, 1000, 1000, 1000,
                    1000, 1000, 1000, 1000,
                    1000, 1000, 1000, 1000,
                    1000, 1000, 1000, 1000,
                    1000, 1000, 1000, 1000});
            channelHigh.enableLights(true);
            Uri ringtoneUri = Uri.parse("android.resource://" + getPackageName() + "/2131951619");
            AudioAttributes attr = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST).build();
            channelHigh.setSound(ringtoneUri, attr);
            notificationManager.createNotificationChannel(channelHigh);
        }
    }

    /**
     * Returns the account whose recorded timeout value is smallest, or null when the map is empty
     * or no domain matches. For example, {a: 900, b: 400} gives a minimum of 400, so domain b is
     * looked up in AccountManager.
     */
    private Account getEarliestTimedOutAccount() {
        if (sessionTimedOutAccounts == null || sessionTimedOutAccounts.isEmpty()) {
            return null;
        }
        Long min = Collections.min(sessionTimedOutAccounts.values());
        Log.d(TAG, "getEarliestTimedOutAccount: min={}", min);
        String earliestDomain = null;
        for (Map.Entry<String, Long> entry:sessionTimedOutAccounts.entrySet()) {
            if (entry.getValue() == min) {
                earliestDomain = entry.getKey();
                break;
            }
        }

        Log.d(TAG, "getEarliestTimedOutAccount: earliestDomain={}", earliestDomain);
        return !TextUtils.isEmpty(earliestDomain) ? AccountManager.getInstance().getAccount(earliestDomain) : null;
    }

    /**
     * The full setup runs only when isSetupRequired returns false, that is, outside the isolated,
     * ACRA and remote processes it tests for. The log level and the two static endpoints are set
     * in every process, and super.onCreate runs last in all cases.
     */
    public void onCreate() {
        AppServices.setLogLevel(LogLevel.INFO);
        AuthProvider.authorizeUrl = "https://auth.service.example/oauth2/authorize";
        TaldaNixManager.accountDomain = "account.service.example";
        if (!isSetupRequired()) {
            IntentFilter filter = new IntentFilter("com.belrazo.ACTION_FORCE_CHECKING_SESSION_TIMEOUT");
            LocalBroadcasts.getInstance(this).registerReceiver(timeoutReceiver, filter);
            IntentFilter filter2 = new IntentFilter("com.belrazo.action.call_leave_message");
            LocalBroadcasts.getInstance(this).registerReceiver(leaveMessageReceiver, filter2);
            ModuleManager.registerInstaller(this);
            ModuleManager.registerListener(this);
            FeatureFlags.setUriListener(this::openMoxoScheme);
            AccountManager.getInstance().setLogoutHandler(SessionApp.this::clearNotifications);
            AccountManager.getInstance().setNotificationDismissListener(this::dismissNotifications);
            FeatureConfig.setSaveMeetFilesEnabled(true);
            FeatureFlags.setQuickLinkHandler(new QuickLinkHandler(this));
            // register session hook
            FeatureFlags.setSessionHooks(this);
            AppUtils.getInstance().setAccountValidator(() -> isCurrentAccountValid());
            AppUtils.getInstance().setClientName("Example Android");

            AppStateTracker.getInstance().register(this);

            SessionManager.init(this);

            // AppServices
            AppServices.init(this);
            // The base domain comes from a stored preference and falls back to the string resource
            // when nothing is stored.
            AppServices.setBaseDomain(
                    (String) Preferences.get(this, "key_pref_app_base_domain", getString(R.string.moxo_base_domain)),
                    UserProvider.getInstance());

            AppServices.getClientDelegate().register(this);

            FeatureFlags.registerFeatureListener(this);

            createNotificationChannels(getString(R.string.notification_channel_id));
            // Starts the polling loop; this first check carries no intent, and each run schedules
            // the next one 30 seconds later.
            handler.sendEmptyMessage(MSG_CHECKING_TIMEOUT);
            registerActivityLifecycleCallbacks(this);
            Foreground.getInstance().addListener(new Foreground.Listener() {
                @Override
                public void onBecameForeground() {
                    becomeForeground = true;
                }

                @Override
                public void onBecameBackground() {
                    becomeForeground = false;
                }
            });
            AppServices.getClientDelegate().setMeetLinkDetectedListener(new MeetLinkDetector());
            BinderLoader.siteNameEnabled = ResourceFlags.getInstance().isEnabled(R.bool.enable_site_name);
            WebFileSettings.getInstance().setAddWebFileEnabled(ResourceFlags.getInstance().isEnabled(R.bool.enable_add_web_file));
            // In site-name mode the parsed interval goes to AccountManager and two extra navigator
            // types are registered; otherwise the interval goes to FeatureFlags.
            if (AndroidUtils.isSiteNameEnabled(SessionApp.this)) {
                AccountManager.sessionTimeoutInterval = getSessionExpiredInterval();
                BinderNavigator.register(22, MultiMeetRingActivity.class);
                BinderNavigator.register(23, AddAccountActivity.class);
            } else {
                FeatureFlags.sessionExpiredInterval = getSessionExpiredInterval();
            }
            BinderNavigator.register(17, ui.call.IncomingCallActivity.class);
            BinderNavigator.register(26, OnBoardingActivity.class);
            BinderNavigator.register(24, MEPNotificationActivity.class);
            BinderNavigator.register(BinderNavigator.TYPE_FLOW, ActionDetailsActivity.class);
            BinderNavigator.register(BinderNavigator.TYPE_SETTINGS, OpenChatSetting.ChatSettingActivity.class);
            StartupTasks.getInstance().run();
        }
        super.onCreate();
    }

    /**
     * Clears notifications for one domain; the single-account logout paths pass null.
     */
    private void clearNotifications(String domain) {
        NotificationHelper.clearNotifications(getApplicationContext(), domain);
    }

    /**
     * Registered as the AccountManager notification-dismiss listener; it launches the pending flow
     * through PendingFlowTagUtil.
     */
    private void dismissNotifications() {
        PendingFlowTagUtil.launchPendingFlow(this);
    }

    /**
     * Account validator for AppUtils; it checks the domain that DomainConfig currently holds.
     */
    private static boolean isCurrentAccountValid() {
        return AccountManager.isAccountValid(DomainConfig.getInstance().getDomain());
    }

    /**
     * Fallback timeout dialog built without organization config, used when loading the account
     * info or the group fails; it is kept in ringerDialog so that destroying its owner dismisses
     * it.
     */
    private void showRingerDialog(final Account account, final PendingTask pendingTask) {
        ringerDialog = FeatureFlags.createTimeoutDialog(ActivityNavigator.getInstance().getTopActivity(), account, null, pendingTask,
                (dialog, which) -> onRingerDialogClick(account, pendingTask, dialog, which),
                (dialog) -> onRingerDialogDismissed(dialog));
    }

    private void onRingerDialogDismissed(DialogInterface dialog) {
        // on incoming call. finish the ringing activity
        if (ringerDialog != null) {
            if (ringerDialog.getOwnerActivity() instanceof IncomingCallActivity) {
                Log.d(TAG, "checkM0SessionTimeout: finish ringer screen");
                ringerDialog.getOwnerActivity().finish();
            }
        }
    }

    /**
     * Only the negative button acts: it passes the dialog's owner activity to handleTimeoutAction
     * without the sign-in page, which moves on to the next recorded timeout if any remain.
     */
    private void onRingerDialogClick(Account account, PendingTask pendingTask, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (ringerDialog != null) {
                handleTimeoutAction(ringerDialog.getOwnerActivity(), account, false, pendingTask);
            }
        }
    }

    /**
     * Only the positive button acts; the original notification intent travels as a PendingTask
     * extra on the logout onboarding intent.
     */
    private void onRingerAcceptClick(Intent taskIntent, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent intent = OnBoardingActivity.createLogoutIntent(SessionApp.this, false);
            intent.putExtra("pending_task", new PendingTask(taskIntent));
            startActivity(intent);
        }
    }

    private static void ignoreDialogDismiss(DialogInterface dialog) {
        // nothing to do on dismiss
    }

    /**
     * Hook for subclasses to refuse modules; unless a subclass overrides it, requestModuleInstall
     * attempts every install.
     */
    protected boolean isModuleInstallable(String name) {
        return true; // always install module
    }

    /**
     * True in isolated, ACRA and remote processes; onCreate then skips registering receivers,
     * notification channels, lifecycle callbacks and the polling loop.
     */
    protected boolean isSetupRequired() {
        return AndroidUtils.isIsolatedProcess() ||
                AndroidUtils.isAcraProcess(this) ||
                AndroidUtils.isRemoteProcess(this);
    }

    /**
     * Maps the boolean install result to INSTALLED or FAILED; the callback may be null, and a
     * refused name goes to onModuleRequestRejected instead.
     */
    @Override
    public void requestModuleInstall(String name, ModuleManager.ModuleInstallCallback callback) {
        if (isModuleInstallable(name)) {
            boolean ret;
            ret = FeatureFlags.installModule(name);
            Log.i(TAG, "requestModuleInstall: result={}", ret);
            if (callback != null) {
                callback.onResult(ret ? ModuleManager.ModuleInstallState.INSTALLED :
                        ModuleManager.ModuleInstallState.FAILED);
            }
        } else {
            onModuleRequestRejected(name);
        }
    }

    protected void onModuleRequestRejected(String name) {
        // do nothing now
    }

    @Override
    public void onModuleContext(Context ctx) {
    }

    /**
     * Registered as the FeatureFlags URI listener; it opens the scheme activity for the URI as an
     * ACTION_VIEW with no transition animation.
     */
    private void openMoxoScheme(Uri data) {
        Intent intent = MoxoSchemeActivity.createIntent(this, data, false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
    }

    /**
     * The flag is cleared before showLoginPage reads it; the queued expired-dialog task runs on
     * the next resumed activity, and the login page opens with isFromLogout true.
     */
    private void showLoginAfterSessionTimeout() {
        setSessionExpired(false);
        TaskQueue.getInstance().enqueue(new ShowExpiredDialogTask(this));
        showLoginPage(true);
    }

    /**
     * Shows the single-session expired dialog only when no one is logged in. ctx must be an
     * Activity because it becomes the dialog's owner, which lets onActivityDestroyed dismiss it; a
     * null ctx is logged and ignored.
     */
    final void showSessionExpiredDialog(final Context ctx) {
        if (ctx == null) {
            Log.w(TAG, "showSessionExpiredDialog: invalid context!");
            return;
        }
        if (!AppServices.isLoggedIn()) {
            AlertDialogBuilder builder = new AlertDialogBuilder(ctx);
            builder.setTitle(R.string.session_expired)
                    .setMessage(R.string.To_continue_please_log_in_again)
                    .setPositiveButton(R.string.Log_In, (dialog, which) ->onSessionExpiredPositive(dialog, which))
                    .setNegativeButton(R.string.Dismiss, SessionApp::onSessionExpiredNegative)
                    .setCancelable(false);
            // show returns the live dialog, kept in currentDialog so other paths can check and
            // dismiss it.
            currentDialog = builder.show();
            currentDialog.setOnDismissListener(this::onSessionExpiredDismissed);
            currentDialog.setOwnerActivity((Activity) ctx);
        }
    }

    /**
     * Any dismissal clears the expired flag, so onActivityResumed stops offering this dialog in
     * single-session mode.
     */
    private void onSessionExpiredDismissed(DialogInterface dialog) {
        Log.d(TAG, "showSessionExpiredDialog: dismissed");
        setSessionExpired(false);
    }

    /**
     * Log In closes the dialog and opens the onboarding logout screen from the application
     * context.
     */
    private void onSessionExpiredPositive(DialogInterface dialog, int which) {
        Log.d(TAG, "showSessionExpiredDialog: click positive button");
        dialog.dismiss();
        startActivity(OnBoardingActivity.createLogoutIntent(SessionApp.this, false));
    }

    private static void onSessionExpiredNegative(DialogInterface dialog, int which) {
        Log.d(TAG, "showSessionExpiredDialog: click negative button");
        dialog.dismiss();
    }

    /**
     * Clears the expired flag whenever the per-account dialog closes, by button or otherwise.
     */
    private void onExpiredDialogDismissed(DialogInterface dialog) {
        Log.d(TAG, "showSessionExpiredDialog: dismissed");
        setSessionExpired(false);
    }

    /**
     * Log In on the per-account dialog opens the sign-in-again screen for that account's domain
     * and email.
     */
    private void onExpiredDialogPositive(final Activity activity, final Account a, DialogInterface dialog, int which) {
        Log.d(TAG, "showSessionExpiredDialog: click positive button");
        dialog.dismiss();
        handleTimeoutAction(activity, a, true, null);
    }

    /**
     * Dismiss deletes the expired account, then moves on to the next recorded timeout if the map
     * is not empty; ctx must be an Activity for the delete call.
     */
    private void onExpiredDialogNegative(final Context ctx, final Account a, final Activity activity, DialogInterface dialog, int which) {
        Log.d(TAG, "showSessionExpiredDialog: click negative button");
        dialog.dismiss();
        AccountManager.getInstance().deleteAccount((Activity)ctx, a);
        handleTimeoutAction(activity, a, false, null);
    }

    /**
     * Builds the per-account expired dialog on the given activity, or on the top activity when the
     * given one is finishing or dead; with neither available nothing is shown. Once the dialog is
     * up, the account's domain leaves sessionTimedOutAccounts, so getEarliestTimedOutAccount moves
     * on to the others.
     */
    private void showAccountExpiredDialog(final Activity activity, final Account a, final Context context) {
        boolean finishing = AndroidUtils.isActivityDead(activity);
        Log.d(TAG, "showSessionExpiredDialog: isFinishing={}", finishing);
        Activity topActivity = null;
        if (finishing) {
            topActivity = ActivityNavigator.getInstance().getTopActivity();
        } else {
            topActivity = activity;
        }
        if (topActivity == null) {
            Log.e(TAG, "showSessionExpiredDialog ctx is null");
            return;
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(topActivity);
        builder.setTitle(AppUtils.getFormattedString(R.string.Brand_name_Session_expired, a.getDisplayName()))
                .setMessage(R.string.To_continue_please_log_in_again)
                .setPositiveButton(R.string.Log_In, (dialog, which) ->onExpiredDialogPositive(activity, a, dialog, which))
                .setNegativeButton(R.string.Dismiss, (dialog, which) -> onExpiredDialogNegative(context, a, activity, dialog, which))
                .setCancelable(false);
        currentDialog = builder.show();
        currentDialog.setOnDismissListener(this::onExpiredDialogDismissed);
        currentDialog.setOwnerActivity(activity);

        sessionTimedOutAccounts.remove(a.getDomain());
        Log.d(TAG, "showSessionExpiredDialog: expired for {}...", a.getDomain());
    }

    /**
     * Entry point for the per-account dialog. Contexts that are not activities are rejected. While
     * another session dialog is showing it returns at once, and the account stays in the map for a
     * later resume. Account info is loaded first, and the dialog is shown after either success or
     * error.
     */
    final void showExpiredDialogForAccount(final Context context, final Account a) {
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            Log.w(TAG, "showSessionExpiredDialog: invalid context!");
            return;
        }

        if (currentDialog != null && currentDialog.isShowing()) {
            Log.d(TAG, "showSessionExpiredDialog: waiting for old dialog dismiss...");
            return;
        }

        final Activity finalActivity = activity;
        if (a != null) {
            Runnable r = () -> showAccountExpiredDialog(finalActivity, a, context);
            a.loadAccountInfo(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    r.run();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "readGroupObject: errorCode={}, message={}", errorCode, errorMsg);
                    r.run();
                }
            });
        } else {
            Log.w(TAG, "showSessionExpiredDialog: invalid account!");
        }
    }

    /**
     * Locally unlinks one timed-out account; null and already logged-out accounts are skipped. The
     * session token and stored timeout are cleared first. When the account is the signed-in user,
     * the expired and localUnlink flags are set before unlinking, for onUserLoggedOut to read. For
     * any other account, a successful unlink leads to its expired dialog.
     */
    private void localUnlinkForM0(final Context context, final Account a) {
        Log.d(TAG, "localUnlinkForM0: context={}, a={}", context, a);
        if (a == null || a.getStatus() == Account.Status.LOGGED_OUT) {
            Log.w(TAG, "localUnlinkForM0: invalid account or already logged out!");
            return;
        }

        SessionStore.clearSession(a.getSessionToken());
        AccountManager.setSessionTimeout(a.getDomain(), 0L);
        final boolean isMyself = a.isMyself();
        Log.d(TAG, "localUnlinkForM0: isMyself={}", isMyself);
        if (isMyself) {
            setSessionExpired(true);
            localUnlink = true;
        }
        AccountManager.getInstance().unlinkLocal(a, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void unused) {
                if (!isMyself && context instanceof Activity) {
                    // finishAllActivities is false, so in the background nothing happens here and
                    // the account stays recorded for the dialog on a later resume.
                    runAfterSessionTimedOut((Activity) context, () -> {
                        showExpiredDialogForAccount(context, a);
                    }, false);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "localUnlinkForM0: errorCode={}, message={}", errorCode, errorMsg);
            }
        });
    }

    /**
     * Single-session unlink: clears every stored session and the current domain's timeout, then
     * sets both flags directly; onUserLoggedOut reads them to choose the expired path. Success and
     * error are only logged.
     */
    private void localUnlinkForM1() {
        Log.d(TAG, "localUnlinkForM1: ");
        SessionStore.clearAllSessions();
        AccountManager.clearSessionTimeout(DomainConfig.getInstance().getDomain());
        sessionExpired = true;
        localUnlink = true;
        AppServices.unlinkLocal(new CompletionListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                Log.i(TAG, "localUnlinkForM1: success");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "localUnlinkForM1 onError: errorCode={}, msg={}", errorCode, errorMsg);
            }
        });
    }

    /**
     * Opens the login flow unless the add-account page asked to stay and the session has not
     * expired. A stored referrer URI takes priority: it is removed before use, so it is consumed
     * only once, and the scheme activity opens for it. Otherwise the onboarding logout screen
     * starts, unless it is already on top.
     */
    final void showLoginPage(boolean isFromLogout) {
        Log.d(TAG, "showLoginPage: isFromLogout={}, mIsSessionExpired={}", isFromLogout, sessionExpired);
        if (AddAccountActivity.isStayOnAddAccountPage() && !sessionExpired) {
            Log.w(TAG, "showLoginPage: stay on adding account page!");
            return;
        }
        // dismiss the timeout dialog
        if (currentDialog != null && currentDialog.isShowing()) {
            Log.d(TAG, "showLoginPage: dismiss session timeout dialog");
            currentDialog.dismiss();
        }
        Activity topActivity = ActivityNavigator.getInstance().getTopActivity();
        Log.d(TAG, "showLoginPage: topActivity={}", topActivity);

        String refereUri = (String) Preferences.get(this, "referrer_register_uri", "");
        if (!TextUtils.isEmpty(refereUri)) {
            Preferences.remove(this, "referrer_register_uri");
            startActivity(MoxoSchemeActivity.createIntent(this, Uri.parse(refereUri), true));
        } else {
            if (topActivity instanceof OnBoardingActivity) {
                // do nothing in this case
            } else {
                startActivity(OnBoardingActivity.createLogoutIntent(SessionApp.this, isFromLogout));
            }
        }
    }

    /**
     * Runs the client delegate's logout action with the resumed activity, if one is set;
     * onActivityResumed calls this on return to the foreground while BinderLoader is not loaded.
     */
    private void runForegroundHook(Context ctx) {
        ContextAction<Context> logoutAction = AppServices.getClientDelegate().getLogoutAction();
        if (logoutAction != null) {
            logoutAction.invoke(ctx);
        }
    }

    /**
     * Shows the billing dialog only in site-name mode with a group subscription status of 200 or
     * 300, and returns whether it did. The activity must be an OnBoardingActivity or a
     * BaseActivity because the fragment manager comes from a cast; both callers check this.
     */
    private boolean showBillingExpiredDialog(Activity activity, int code) {
        int subscriptionStatus = AppContext.getInstance().getSession().getGroup().getSubscriptionStatus();
        Log.d(TAG, "showBillingExpired: groupSubscriptionStatus={}", subscriptionStatus);
        if (AndroidUtils.isSiteNameEnabled(this) && (subscriptionStatus == 200 || subscriptionStatus == 300)) {
            if (activity instanceof OnBoardingActivity) {
                BillingDialogFragment.newInstance(code).show(((OnBoardingActivity) activity).getSupportFragmentManager());
            } else {
                BillingDialogFragment.newInstance(code).show(((BaseActivity) activity).getSupportFragmentManager());
            }
            return true;
        }

        return false;
    }

    /**
     * Reads the interval from a string resource; an empty or non-numeric value falls back to
     * 3000000000. For example, "abc" prints a stack trace and returns that default, while "600000"
     * returns 600000.
     */
    private long getSessionExpiredInterval() {
        String str = getResources().getString(R.string.session_expired_interval);
        if (!TextUtils.isEmpty(str)) {
            try {
                return Long.parseLong(str);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 3000000000L;
    }

    private boolean hasSessionTimedOutAccount() {
        Log.d(TAG, "hasSessionTimedOutAccount: mSessionTimedOutList={}", sessionTimedOutAccounts);
        return !sessionTimedOutAccounts.isEmpty();
    }

    /**
     * With showAddAcctPage true it opens sign-in again for the account, so a must not be null;
     * with false it only continues to the next recorded timeout and does nothing when the map is
     * empty.
     */
    final void handleTimeoutAction(final Activity activity, final Account a, boolean showAddAcctPage, final PendingTask pendingTask) {
        Log.d(TAG, "handleTimeoutAction: a={}, showAddAcctPage={}", a, showAddAcctPage);
        if (showAddAcctPage) {
            SignInAgainLauncher.launch(activity, a.getDomain(), a.getEmail(), null, pendingTask, null, false, true);
        } else if (hasSessionTimedOutAccount()) {
            checkNextTimeout();
        }
    }

    /**
     * Runs block only when the activity is alive and the app is in the foreground. When the
     * activity is alive but the app is in the background and finishAllActivities is true, the
     * activity's task affinity is finished instead; in every other case block is dropped without
     * running.
     */
    final void runAfterSessionTimedOut(final Activity activity, Runnable block, boolean finishAllActivities) {
        Log.d(TAG, "runAfterSessionTimedOut: finishAllActivities={}", finishAllActivities);
        if (!AndroidUtils.isActivityDead(activity) && Foreground.getInstance().isForeground()) {
            Log.d(TAG, "runAfterSessionTimedOut: run block");
            if (block != null) {
                block.run();
            }
        } else if (!AndroidUtils.isActivityDead(activity) && finishAllActivities) {
            Log.d(TAG, "runAfterSessionTimedOut: app in background, finishing all activities...");
            ActivityCompat.finishAffinity(activity);
        }
    }

    final void setSessionExpired(boolean sessionExpired) {
        Log.d(TAG, "setSessionExpired: expired={}", sessionExpired);
        this.sessionExpired = sessionExpired;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "onActivityStarted(), activity={}, becomeForeground={}", activity.getClass().getSimpleName(), becomeForeground);
    }

    /**
     * Runs on every resume in a fixed order: queued TaskQueue actions, billing dialogs, the
     * session-expired dialog, the foreground hook, then the account-state check. Showing a billing
     * dialog returns early and skips all later steps.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // The flag is copied and cleared at once, so only this resume sees the foreground
        // transition, even if an early billing return below is taken.
        boolean becomeForeground = this.becomeForeground;
        this.becomeForeground = false;
        Log.d(TAG, "onActivityResumed(), activity={}, becomeForeground={}", activity.getClass().getSimpleName(), becomeForeground);
        // Pending queued actions, such as the expired-dialog and switch tasks, are handed to
        // TaskQueue with this activity before anything else.
        TaskQueue.getInstance().runPending(activity);
        if (activity instanceof OnBoardingActivity) {
            // 80000 and 80010 select dialog variants 1 and 2; the code is reset only when the
            // dialog was shown, so a refused dialog leaves it for the next onboarding resume.
            if (billingCode == 80000) {
                if (showBillingExpiredDialog(activity, 1)) {
                    // reset the code
                    billingCode = 0;
                    return;
                }
            } else if (billingCode == 80010) {
                if (showBillingExpiredDialog(activity, 2)) {
                    // reset the code
                    billingCode = 0;
                    return;
                }
            }
        }
        // Variant 3 has no code to reset, so it is offered on every BaseActivity resume for as
        // long as the subscription status matches.
        if (activity instanceof BaseActivity) {
            if (showBillingExpiredDialog(activity, 3)) {
                return;
            }
        }

        boolean isSessionDialogOwner = isSessionDialogOwner(activity);
        Log.d(TAG, "onActivityResumed: dialog owner={}, mIsSessionExpired={}", isSessionDialogOwner, sessionExpired);
        // Site-name mode offers the earliest recorded timed-out account; single-session mode
        // depends on the expired flag.
        if (isSessionDialogOwner) {
            // show session expired dialog
            if (AndroidUtils.isSiteNameEnabled(this)) {
                Account a = getEarliestTimedOutAccount();
                if (a != null) {
                    showExpiredDialogForAccount(activity, a);
                }
            } else if (sessionExpired) {
                showSessionExpiredDialog(activity);
            }
        }

        // Splash screens are excluded from the foreground hook.
        if (becomeForeground && !(activity instanceof SplashActivity)) {
            if (!BinderLoader.getInstance().isLoaded()) {
                runForegroundHook(activity);
            }
        }

        if (becomeForeground) {
            // Resumes of splash, scheme or notification activities defer the account check. The
            // queued action refuses those and alert-dialog activities, so it waits for the next
            // ordinary screen.
            if (activity instanceof SplashActivity || activity instanceof MoxoSchemeActivity || activity instanceof MEPNotificationActivity) {
                TaskQueue.getInstance().enqueue(new ActivityAction() {
                    @Override
                    public boolean canRun(Activity activity) {
                        if (activity instanceof MXAlertDialog ||
                                activity instanceof SplashActivity ||
                                activity instanceof MoxoSchemeActivity ||
                                activity instanceof MEPNotificationActivity) {
                            return false;
                        }
                        return true;
                    }

                    @Override
                    public void run(Activity activity) {
                        handleAllAccountState(activity);
                    }
                });
            } else {
                handleAllAccountState(activity);
            }
        }
    }

    /**
     * Every pause of any activity pauses BinderLoader.
     */
    public void onActivityPaused(Activity activity) {
        BinderLoader.getInstance().pause();
    }

    public void onActivityStopped(Activity activity) {

    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    /**
     * Dismisses either dialog owned by the activity being destroyed, so neither stays attached to
     * a dead window, and clears the field so later checks do not see a stale dialog.
     */
    public void onActivityDestroyed(Activity activity) {
        if (currentDialog != null && currentDialog.isShowing() && currentDialog.getOwnerActivity() == activity) {
            Log.d(TAG, "onActivityDestroyed: dismissing session timeout dialog...");
            currentDialog.dismiss();
            currentDialog = null;
        }

        if (ringerDialog != null && ringerDialog.isShowing() && ringerDialog.getOwnerActivity() == activity) {
            Log.d(TAG, "onActivityDestroyed: dismissing current session timeout dialog...");
            ringerDialog.dismiss();
            ringerDialog = null;
        }
    }

    /**
     * Chooses a logout path by mode and state. In multi-account mode, an expired session switches
     * away from the default-domain account, a foreground logout switches to the last account or
     * re-fetches the current one, and a background logout only clears notifications. In
     * single-account mode, an expired session shows login after the timeout, or finishes all
     * activities in the background; otherwise the login page opens directly.
     */
    @Override
    public void onUserLoggedOut() {
        Activity activity = ActivityNavigator.getInstance().getTopActivity();
        Log.i(TAG, "onUserLoggedOut: top activity={}", activity);
        // leave the meet first
        Log.d(TAG, "onUserLoggedOut: mIsSessionExpired={}, mIsLocalUnlink={}", sessionExpired, localUnlink);
        // Any live meeting is left before dialogs are dismissed and the account changes.
        if (LiveMeetManager.isMeetInProgress()) {
            LiveMeetManager.getInstance().leaveMeetGently((MeetCallback<Void>) null);
        }

        UIUtils.dismissAll();
        AccountManager accountManager = AccountManager.getInstance();
        // Captured before any switch, so the later branches still refer to the account that was
        // signed in.
        final Account lastAccount = accountManager.getCurrentAccount();
        if (FeatureUtils.isMultiAccount()) {
            if (sessionExpired) {
                if (!localUnlink) {
                    // The preference key is reset to false only when this logout was not a local
                    // unlink.
                    Preferences.put(getApplicationContext(), AppUtils.getInstance().getPreferenceKey(), false);
                }
                Log.i(TAG, "onUserLoggedOut: session timeout for m0");
                String defaultDomain = DomainConfig.getInstance().getDomain();
                switchFromCurrentTimeoutAccount(activity, AccountManager.getInstance().getAccount(defaultDomain));
                localUnlink = false;
            } else if (Foreground.getInstance().isForeground()) {
                // An unsolicited logout, or the lack of a last account, takes the fetch path below
                // instead of switching.
                boolean isUnsolicitedLoggedOut = accountManager.isUnsolicitedLogout();
                Log.i(TAG, "onUserLoggedOut(), isUnsolicitedLoggedOut={}, lastAccount={}", isUnsolicitedLoggedOut, lastAccount);
                if (!localUnlink && lastAccount != null) {
                    clearNotifications(lastAccount.getDomain());
                }
                if (!isUnsolicitedLoggedOut && lastAccount != null) {
                    // fromLogout is fixed now because localUnlink is reset at the end of this
                    // branch, possibly before the switch callbacks run.
                    final boolean fromLogout = !localUnlink;
                    if (fromLogout) {
                        Preferences.put(getApplicationContext(), AppUtils.getInstance().getPreferenceKey(), false);
                    }
                    accountManager.switchAccount(lastAccount, new AccountManager.SwitchCallback() {
                        @Override
                        public void onError(int ec, String msg) {

                        }

                        @Override
                        public void onLoggedOut(final Account a) {
                            showLoginPage(fromLogout);
                            TaskQueue.getInstance().enqueue(new ActivityAction() {
                                @Override
                                public void run(Activity activity) {
                                    // When no switch is pending, the full account dialog with its
                                    // delete, settings and logout actions is shown; otherwise only
                                    // the logged-out notice appears. The pending flag is cleared
                                    // afterwards in both cases.
                                    if (!accountManager.hasPendingSwitch()) {
                                        accountManager.showAccountDialog(activity, a, 
                                                (dialog, which) -> logoutAndOpenDelete(a, activity, dialog, which),
                                                (dialog, which) -> logoutAndOpenSettings(a, activity, dialog, which),
                                                (dialog, which) -> logoutAndDelete(a, activity, dialog, which),
                                                null);
                                    } else {
                                        accountManager.showLoggedOutDialog(activity, a);
                                    }
                                    accountManager.setSwitchPending(false);
                                }
                            });
                        }

                        @Override
                        public void onSwitched(final Account previous, final Account a) {
                            FeatureFlags.launchMepWindow(activity);
                            TaskQueue.getInstance().enqueue(new ActivityAction() {
                                @Override
                                public void run(Activity activity) {
                                    if (!accountManager.hasPendingSwitch()) {
                                            accountManager.showAccountDialog(activity, previous, (dialog, which) -> logoutAndOpenDelete(previous, activity, dialog, which),
                                                    (dialog, which) -> logoutAndOpenSettings(previous, activity, dialog, which),
                                                    (dialog, which) -> logoutAndDelete(previous, activity, dialog, which),
                                                    null);
                                    } else {
                                        accountManager.showLoggedOutDialog(activity, previous);
                                    }
                                    accountManager.setSwitchPending(false);
                                }
                            });
                        }

                        @Override
                        public void onAccountRemoved(Account account) {
                        }
                    });
                } else {
                    if (!localUnlink) {
                        Preferences.put(getApplicationContext(), AppUtils.getInstance().getPreferenceKey(), false);
                    }

                    // The login page opens only when no current account comes back; switching is
                    // disallowed right after the fetch starts.
                    accountManager.fetchCurrentAccount(new ResultCallback<Account>() {
                        @Override
                        public void onSuccess(Account account) {
                            if (account == null) {
                                showLoginPage(!localUnlink);
                            }
                        }

                        @Override
                        public void onError(int i, String errorMsg) {
                            //  ignore
                        }
                    }, true);

                    accountManager.setSwitchAllowed(false);
                }
                localUnlink = false;
            } else {
                // In the background, notifications for the current account are cleared unless this
                // was a local unlink, and no screen opens.
                Account lastAccountInBackground = AccountManager.getInstance().getCurrentAccount();
                if (!localUnlink && lastAccountInBackground != null) {
                    clearNotifications(lastAccountInBackground.getDomain());
                }
                localUnlink = false;
                Log.d(TAG, "onUserLoggedOut: app in background");
            }
        } else {
            if (sessionExpired) {
                Log.i(TAG, "onUserLoggedOut: session timeout for m1");
                if (!localUnlink) {
                    Preferences.put(getApplicationContext(), AppUtils.getInstance().getPreferenceKey(), false);
                    clearNotifications(null);
                }
                // In the foreground the login page and expired dialog follow; in the background
                // every activity is finished instead.
                runAfterSessionTimedOut(activity, () -> showLoginAfterSessionTimeout(), true);
                localUnlink = false;
            } else {
                if (!localUnlink) {
                    clearNotifications(null);
                }
                showLoginPage(!localUnlink);
                // A pending switch also gets a logged-out notice on the next resumed activity, for
                // the account captured above.
                if (accountManager.hasPendingSwitch()) {
                    TaskQueue.getInstance().enqueue(new ActivityAction() {
                        @Override
                        public void run(Activity activity) {
                            accountManager.showLoggedOutDialog(activity, lastAccount);
                        }
                    });
                }
                accountManager.setSwitchPending(false);
                localUnlink = false;
            }
        }
    }

    /**
     * Logs the account out, then opens the sign-in-again screen for its domain and email.
     */
    private void logoutAndOpenDelete(Account a, Activity activity, DialogInterface dialog, int which) {
        AccountManager.getInstance().logout(a, null);
        SignInAgainLauncher.launch(activity, a.getDomain(), a.getEmail(), null, null, null, false, true);
    }

    /**
     * Logs the account out, then deletes it using the given activity.
     */
    private void logoutAndDelete(Account a, Activity activity, DialogInterface dialog, int which) {
        AccountManager.getInstance().logout(a, null);
        AccountManager.getInstance().deleteAccount(activity, a);
    }

    /**
     * Logs the account out, then opens its settings by user ID.
     */
    private void logoutAndOpenSettings(Account a, Activity activity, DialogInterface dialog, int which) {
        AccountManager.getInstance().logout(a, null);
        AccountSettingsLauncher.launchSettings(activity, a.getUserId(), null, null);
    }

    /**
     * Asks AccountManager to check every account's state when the app returns to the foreground,
     * skipping this when multi-account is off or a session has already expired. A switch launches
     * the Mep window and queues the account dialog. A logout opens the login page and queues the
     * dialog. A deletion shows the dialog at once on the top activity.
     */
    private void handleAllAccountState(Activity activity) {
        Log.d(TAG, "handleAllAccountState(), isSessionExpired={}", sessionExpired);
        if (!FeatureUtils.isMultiAccountEnabled(this) || sessionExpired) {
            return;
        }
        final AccountManager.AccountStateListener listener = new AccountManager.AccountStateListener() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                // ignore, keep silent
            }

            @Override
            public void onSwitched(final Account previous, Account current, List<Account> accountList) {
                Log.d(TAG, "handleAllAccountState() onSwitched");
                FeatureFlags.launchMepWindow(activity);
                final List<Account> finalAccountList = accountList;
                TaskQueue.getInstance().enqueue(new ActivityAction() {
                    @Override
                    public void run(Activity activity) {
                        // The third action here deletes the previous account and re-checks the
                        // remaining accounts.
                        AccountManager.getInstance().showAccountDialog(activity, previous, (dialog, which) -> logoutAndOpenDelete(previous, activity, dialog, which),
                                (dialog, which) -> logoutAndOpenSettings(previous, activity, dialog, which),
                                (dialog, which) -> logoutAndSwitch(previous, activity, finalAccountList, dialog, which),
                                null);
                    }
                });
            }

            @Override
            public void onLoggedOut(final Account a, List<Account> accountList) {
                Log.d(TAG, "handleAllAccountState() onLoggedOut");
                showLoginPage(true);
                TaskQueue.getInstance().enqueue(new ActivityAction() {
                    @Override
                    public void run(Activity activity) {
                        AccountManager.getInstance().showAccountDialog(activity, a, (dialog, which) -> logoutAndOpenDelete(a, activity, dialog, which),
                                (dialog, which) -> logoutAndOpenSettings(a, activity, dialog, which),
                                (dialog, which) -> logoutAndDelete(a, activity, dialog, which),
                                null);
                    }
                });
            }

            @Override
            public void onDeleted(Account a, List<Account> accountList) {
                Log.d(TAG, "handleAllAccountState() onDeleted");
                Activity topActivity = ActivityNavigator.getInstance().getTopActivity();
                // The first action uses the activity passed to handleAllAccountState and the
                // others use the current top activity; the single-argument callback logs the
                // account out.
                AccountManager.getInstance().showAccountDialog(topActivity, a, (dialog, which) -> openAccountDelete(activity, a, dialog, which),
                        (dialog, which) -> openSettings(topActivity, a, dialog, which),
                        (dialog, which) -> deleteAndSwitch(topActivity, a, accountList, dialog, which),
                        (dialog) -> logoutAccount(a, dialog));
            }

            private void openAccountDelete(Activity activity, final Account a, DialogInterface dialog, int which) {
                SignInAgainLauncher.launch(activity, a.getDomain(), a.getEmail(), null, null, null, false, true);
            }

            private void openSettings(Activity activity, final Account a, DialogInterface dialog, int which) {
                AccountSettingsLauncher.launchSettings(activity, a.getUserId(), null, null);
            }

            // Logs out and deletes the previous account, then runs the state check again over the
            // given list with no listener.
            private void logoutAndSwitch(Account previous, Activity activity, List<Account> accountList, DialogInterface dialog, int which) {
                AccountManager.getInstance().logout(previous, null);
                AccountManager.getInstance().deleteAccount(activity, previous);
                AccountManager.getInstance().checkAccountStates(null, accountList);
            }

            private void deleteAndSwitch(Activity activity, final Account a, List<Account> accountList, DialogInterface dialog, int which) {
                AccountManager.getInstance().deleteAccount(activity, a);
                AccountManager.getInstance().checkAccountStates(null, accountList);
            }

            private void logoutAccount(final Account a, DialogInterface dialog) {
                AccountManager.getInstance().logout(a, null);
            }
        };

        AccountManager accountManager = AccountManager.getInstance();
        accountManager.checkAccountStates(listener, null);
    }

    /**
     * Billing-check listener: shows variant 3 only when the current activity is a BaseActivity,
     * which the cast in showBillingExpiredDialog needs.
     */
    @Override
    public void checkBillingExpired() {
        if (AppUtils.getCurrentActivity() instanceof BaseActivity) {
            showBillingExpiredDialog(AppUtils.getCurrentActivity(), 3);
        }
    }
}
