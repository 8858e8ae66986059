/*
 * Queued action that shows the single-session expired dialog on the activity it is run against.
 */
package app.session;

import android.app.Activity;

import app.util.ActivityAction;

class ShowExpiredDialogTask extends ActivityAction {
    final SessionApp sessionApp;

    ShowExpiredDialogTask(final SessionApp sa) {
        super();
        sessionApp = sa;
    }

    @Override
    public void run(Activity activity) {
        sessionApp.showSessionExpiredDialog(activity);
    }
}
