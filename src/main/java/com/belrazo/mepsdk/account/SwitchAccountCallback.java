/*
 * Result handler for a ringer's account switch. On success it queues a PendingCallAction holding
 * the call type and meet id, relaunches the main app, dismisses the ringer's progress snackbar and
 * finishes the ringer. On failure it dismisses the snackbar and shows either the session-expired
 * dialog for error code 408 or a generic dialog whose button finishes the ringer.
 */
package com.belrazo.mepsdk.account;

import android.content.DialogInterface;
import android.os.Build;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import app.config.FeatureFlags;
import app.meet.ResultCallback;
import app.model.Account;
import app.util.TaskQueue;

class SwitchAccountCallback implements ResultCallback<Void> {
    final MultiMeetRingActivity ringActivity;
    final boolean isVoIP;
    final String meetId;
    final Account account;

    @Override
    public void onSuccess(Void aVoid) {
        Log.d("MultiMeetRingActivity", "switchAccount: success");
        // The join is queued rather than run now, because the ringer finishes a few lines below.
        PendingCallAction action = new PendingCallAction(this);
        TaskQueue.getInstance().enqueue(action);
        // The second relaunchMep argument is true only below API 28 (P).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            FeatureFlags.relaunchMep(ringActivity, false, false);
        } else {
            FeatureFlags.relaunchMep(ringActivity, true, false);
        }

        if (ringActivity.progressSnackbar != null && ringActivity.progressSnackbar.isShown()) {
            ringActivity.progressSnackbar.dismiss();
        }
        ringActivity.finish();
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (ringActivity.progressSnackbar != null && ringActivity.progressSnackbar.isShown()) {
            ringActivity.progressSnackbar.dismiss();
        }

        // 408 is treated as an expired session, shown for the account's email. Every other code
        // gets the generic dialog.
        if (errorCode == 408) {
            ringActivity.showSessionExpiredDialog(ringActivity, account.getEmail());
        } else {
            final DialogInterface.OnClickListener listener = (dialog, which) -> finishActivity(dialog, which);
            AndroidUtils.showDialog(ringActivity, listener);
        }
    }

    SwitchAccountCallback(MultiMeetRingActivity ringActivity, boolean isVoIP, String meetId, Account account) {
        this.ringActivity = ringActivity;
        this.isVoIP = isVoIP;
        this.meetId = meetId;
        this.account = account;
    }

    private void finishActivity(DialogInterface dialogInterface, int i) {
        ringActivity.finish();
    }
}
