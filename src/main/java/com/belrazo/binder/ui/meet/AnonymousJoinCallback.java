/*
 * Continues an anonymous join once an earlier step reports success. It packs the session id,
 * display name, email and passcode into a ChatController.Signer and asks MeetSessionManager to
 * join anonymously. The result goes to an AnonymousJoinListener that reads this object's fields.
 * On error the failure is logged and forwarded to the caller's MeetJoinCallback, if one was given.
 */
package com.belrazo.binder.ui.meet;

import app.meet.ResultCallback;

import app.core.ClientFactory;

import com.belrazo.util.Log;

import com.belrazo.binder.ui.chat.ChatController;
import session.MeetSessionManager;

class AnonymousJoinCallback implements ResultCallback<Void> {
    final LiveMeetManager manager;
    final String sessionId;
    final String name;
    final String email;
    final String passcode;
    final LiveMeetManager.MeetJoinCallback callback;

    @Override
    public void onSuccess(Void unused) {
        ChatController.Signer options = new ChatController.Signer();
        options.sessionId = sessionId;
        options.displayName = name;
        options.email = email;
        options.passcode = passcode;
        Log.d("LiveMeetManager", "joinSessionAsAnonymousForApp begin!");
        // The listener reads manager, sessionId and callback back from this object, so the join's
        // outcome reaches the same manager and caller that started it.
        MeetSessionManager.getInstance()
                .joinAnonymously(manager.mApplication, null,
                        ClientFactory.getDefault(), options,
                        manager.mComponentListener, new AnonymousJoinListener(this));
    }

    @Override
    public void onError3(int errorCode, String errorMessage) {
        Log.w("LiveMeetManager", "joinSessionAsAnonymousForApp() fetchSessionOwnerCap onError, errorCode={}, message={}",
                Integer.valueOf(errorCode), errorMessage);
        if (callback != null) {
            callback.onFailed(errorCode, errorMessage);
        }
    }

    /**
     * Arguments in order are session id, display name, email and passcode. The callback may be
     * null, in which case an error here is only logged.
     */
    AnonymousJoinCallback(LiveMeetManager livemeetmanager, String s, String s1, String s2, String s3, LiveMeetManager.MeetJoinCallback meetjoincallback) {
        super();
        manager = livemeetmanager;
        sessionId = s;
        name = s1;
        email = s2;
        passcode = s3;
        callback = meetjoincallback;
    }
}
