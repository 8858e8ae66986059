/*
 * First step of leaving. On completion, if video was joined, confirmLeave is chained and the share
 * options appear once that completes; otherwise they appear at once.
 */
package com.belrazo.binder.ui.meet.common;

import com.belrazo.meetsdk.ActionError;
import com.belrazo.meetsdk.ApiCallback;

class LeaveCallback implements ApiCallback<Void> {

    final AbsMeetFragment meetFragment;

    @Override
    public void
    onCompleted(Void result) {
        if (meetFragment.isVideoJoined()) {
            // Passing this lets the chained callback reach the same fragment.
            meetFragment.confirmLeave(new ChainedLeaveCallback(this));
        } else {
            meetFragment.showShareOptions(meetFragment.shareView);
        }
    }

    LeaveCallback(AbsMeetFragment fragment){
      meetFragment = fragment;
    }

    @Override
    public void onError(ActionError actionError) {

    }
}
