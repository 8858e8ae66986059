/*
 * Deferred work that starts or joins the call recorded in a SwitchAccountCallback, through that
 * callback's ringer, on whichever activity runs it after an account switch.
 */
package com.belrazo.mepsdk.account;

import android.app.Activity;

import app.util.ActivityAction;

class PendingCallAction extends ActivityAction {
    final SwitchAccountCallback callback;

    PendingCallAction(SwitchAccountCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run(final Activity activity) {
        SwitchAccountCallback callback = this.callback;
        callback.ringActivity.startOrJoinCall(activity, callback.isVoIP, callback.meetId);
    }
}
