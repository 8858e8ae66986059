/*
 * After a timed-out account's info loads, fetches its group so TimeoutRingerCallback can build the
 * timeout dialog with the organization config; if loading fails, the fallback shows the dialog
 * without that config.
 */
package app.session;

import app.common.PendingTask;
import app.core.AppContext;
import app.meet.ResultCallback;
import app.model.Account;

class TimeoutCheckCallback implements ResultCallback<Void> {
    final SessionApp sessionApp;
    final Account account;
    final PendingTask pendingTask;
    final Runnable fallback;

    TimeoutCheckCallback(SessionApp sa, Account a, PendingTask t, Runnable r) {
        sessionApp = sa;
        account = a;
        pendingTask = t;
        fallback = r;
    }

    @Override
    public void onSuccess(Void unused) {
        AppContext.getInstance().getSession().fetchGroup(account.getDomain(), new TimeoutRingerCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        fallback.run();
    }
}
