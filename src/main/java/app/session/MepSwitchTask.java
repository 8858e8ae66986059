/*
 * Queued after a successful account switch; when run against an activity, it shows the per-account
 * expired dialog for the account the callback was created with, through that callback's
 * SessionApp.
 */
package app.session;

import android.app.Activity;

import app.model.Account;

import app.util.ActivityAction;

class MepSwitchTask extends ActivityAction {
    final SwitchAccountCallback callback;
    final Account target;

    MepSwitchTask(final SwitchAccountCallback cb, final Account a) {
        super();
        callback = cb;
        target = a;
    }

    @Override
    public void run(Activity activity) {
        callback.sessionApp.showExpiredDialogForAccount(activity, target);
    }
}
