/*
 * Handles the result of switching away from a timed-out account. Each outcome first dismisses the
 * switching snackbar if it is showing. A logout then shows the login page and queues
 * LoginSwitchTask; a successful switch clears the expired flag, queues MepSwitchTask and launches
 * the Mep window. Both run through runAfterSessionTimedOut, so they happen only in the foreground.
 */
package app.session;

import android.app.Activity;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

import app.config.FeatureFlags;
import app.model.Account;

import app.util.TaskQueue;

import java.util.concurrent.atomic.AtomicReference;

class SwitchAccountCallback implements AccountManager.SwitchCallback {
    final SessionApp sessionApp;
    /**
     * Holds the snackbar made by switchFromCurrentTimeoutAccount, or null when the activity was
     * already gone.
     */
    final AtomicReference reference;
    final Activity activity;
    final Account account;

    SwitchAccountCallback(SessionApp sa, AtomicReference ref, final Activity act, final Account a) {
        sessionApp = sa;
        reference = ref;
        activity = act;
        account = a;
    }

    @Override
    public void onError(int i, String s) {
        if (reference.get() != null && ((Snackbar)reference.get()).isShown()){
            ((Snackbar)reference.get()).dismiss();
        }
    }

    private void showLoginAfterLogout(final Account current, final Account a) {
        Log.d(TAG, "onLoggedOut: show login page");
        // The domain reported by the callback leaves the timed-out map, so it is not offered
        // again.
        sessionApp.sessionTimedOutAccounts.remove(current.getDomain());
        TaskQueue.getInstance().enqueue(new LoginSwitchTask(this, a));
        sessionApp.showLoginPage(!sessionApp.localUnlink);
    }

    @Override
    public void onLoggedOut(final Account current) {
        Log.d(TAG, "onLoggedOut: ");
        if (reference.get() != null && ((Snackbar)reference.get()).isShown()){
            ((Snackbar)reference.get()).dismiss();
        }
        sessionApp.runAfterSessionTimedOut(activity, () -> showLoginAfterLogout(current, account), true);
    }

    @Override
    public void onAccountRemoved(Account account) {
    }

    private void showMepAfterSwitch(final Account current, final Account a, final Activity act) {
        Log.d(TAG, "switchFromCurrentTimeoutAccount: show MEP window");
        // Clearing the expired flag lets handleAllAccountState and the logout branches act
        // normally again after the switch.
        sessionApp.sessionTimedOutAccounts.remove(current.getDomain());
        sessionApp.setSessionExpired(false);
        TaskQueue.getInstance().enqueue(new MepSwitchTask(this, a));
        FeatureFlags.launchMepWindow(act);
    }

    @Override
    public void onSwitched(final Account current, final Account a) {
        Log.d(TAG, "onSwitched: ");
        if (reference.get() != null && ((Snackbar)reference.get()).isShown()){
            ((Snackbar)reference.get()).dismiss();
        }
        sessionApp.runAfterSessionTimedOut(activity, () -> showMepAfterSwitch(current, account, activity), true);
    }

    private static final String TAG = "WLApp";
}
