/*
 * Queued action that, when run against an activity, shows the per-account session-expired dialog
 * for the target account through the SessionApp held by the owning callback.
 */
package app.session;

import android.app.Activity;

import app.model.Account;

import app.util.ActivityAction;

class LoginSwitchTask extends ActivityAction {
    final SwitchAccountCallback callback;
    final Account target;

    LoginSwitchTask(final SwitchAccountCallback cb, final Account a) {
        super();
        callback = cb;
        target = a;
    }

    @Override
    public void run(Activity activity) {
        callback.sessionApp.showExpiredDialogForAccount(activity, target);
    }
}
