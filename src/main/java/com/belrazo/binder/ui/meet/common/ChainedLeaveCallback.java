/*
 * Second step of leaving. When the confirmed leave completes, it shows the share options on the
 * fragment held by the LeaveCallback that created it, and an error triggers no follow-up.
 */
package com.belrazo.binder.ui.meet.common;

import com.belrazo.meetsdk.ActionError;
import com.belrazo.meetsdk.ApiCallback;

class ChainedLeaveCallback implements ApiCallback<Void> {

    final LeaveCallback leaveCallback;

    ChainedLeaveCallback(LeaveCallback callback){
        leaveCallback = callback;
    }

    @Override
    public void onError(ActionError actionError) {

    }

    @Override
    public void onCompleted(Void result) {
        // The fragment is reached through the first callback instead of being stored again here.
        AbsMeetFragment fragment = leaveCallback.meetFragment;
        fragment.showShareOptions(fragment.shareView);
    }
}
