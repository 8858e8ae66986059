/*
 * Builds the timeout ringer dialog from the fetched group's organization config and stores it in
 * SessionApp.ringerDialog, so SessionApp can dismiss it when its owner activity is destroyed. The
 * negative button continues to the next recorded timeout, dismissal finishes an incoming-call
 * owner, and a failed group fetch falls back to the dialog without config.
 */
package app.session;

import android.content.DialogInterface;

import app.config.FeatureFlags;
import app.meet.ResultCallback;
import app.model.UserGroup;
import com.belrazo.binder.ui.util.ActivityNavigator;

import ui.call.IncomingCallActivity;

import com.belrazo.util.Log;

class TimeoutRingerCallback implements ResultCallback<UserGroup> {
    final TimeoutCheckCallback checkCallback;

    TimeoutRingerCallback(final TimeoutCheckCallback cb) {
        checkCallback = cb;
    }

    @Override
    public void onSuccess(UserGroup group) {
        checkCallback.sessionApp.ringerDialog = FeatureFlags.createTimeoutDialog(ActivityNavigator.getInstance().getTopActivity(),
                checkCallback.account, group.getOrgConfig(), checkCallback.pendingTask, this::onRingerCancelClick, this::onRingerDismissed);
    }

    private void onRingerCancelClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            // The owner is read from the stored dialog, so nothing happens if ringerDialog was
            // cleared in the meantime.
            if (checkCallback.sessionApp.ringerDialog != null) {
                checkCallback.sessionApp.handleTimeoutAction(checkCallback.sessionApp.ringerDialog.getOwnerActivity(), checkCallback.account,
                        false, checkCallback.pendingTask);
            }
        }
    }

    private void onRingerDismissed(DialogInterface dialog) {
        // on incoming call. finish the ringing activity
        if (checkCallback.sessionApp.ringerDialog != null) {
            if (checkCallback.sessionApp.ringerDialog.getOwnerActivity() instanceof IncomingCallActivity) {
                Log.d("WLApp", "checkM0SessionTimeout: finish ringer screen");
                checkCallback.sessionApp.ringerDialog.getOwnerActivity().finish();
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        checkCallback.fallback.run();
    }
}
