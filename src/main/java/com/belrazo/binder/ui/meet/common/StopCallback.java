/*
 * On completion, shows the fragment's share options on its share view. onError does nothing, so a
 * failed call leaves the screen unchanged.
 */
package com.belrazo.binder.ui.meet.common;

import com.belrazo.meetsdk.ActionError;
import com.belrazo.meetsdk.ApiCallback;

class StopCallback implements ApiCallback<Void> {
    final AbsMeetFragment meetFragment;

    StopCallback(AbsMeetFragment fragment){
        meetFragment = fragment;
    }

    @Override
    public void onError(ActionError actionError) {

    }

    @Override
    public void onCompleted(Void result) {
        meetFragment.showShareOptions(meetFragment.shareView);
    }
}
