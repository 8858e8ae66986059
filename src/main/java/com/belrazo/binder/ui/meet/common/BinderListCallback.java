/*
 * Chooses how a meeting ends from the user's fetched binders. A null or empty list ends it without
 * saving, while a non-empty list or a fetch error shows the ended message.
 */
package com.belrazo.binder.ui.meet.common;

import com.belrazo.util.Log;

import app.meet.ResultCallback;
import app.model.UserBinder;

import com.belrazo.binder.ui.chat.ChatController;

import java.util.List;

class BinderListCallback implements ResultCallback<List<UserBinder>> {
    final AbsMeetFragment meetFragment;

    BinderListCallback(AbsMeetFragment fragment){
        meetFragment = fragment;
    }

    @Override
    public void onSuccess(List<UserBinder> binders) {
        ChatController.filterBinders(binders, 0);
        if (binders == null || binders.isEmpty()) {
            meetFragment.endMeetWithoutSaving();
        } else {
            Log.i("AbsMeetFragment", "buildEndOptions: save files");
            meetFragment.showEndedMessage();
        }
    }

    @Override
    public void onError(int i, String s) {
        Log.e("AbsMeetFragment", "retrieveBinders: errorCode={}, message={}", Integer.valueOf(i) , s);
        // A failed fetch still shows the ended message rather than ending silently.
        meetFragment.showEndedMessage();
    }

}
