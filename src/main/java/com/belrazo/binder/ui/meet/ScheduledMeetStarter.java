/*
 * Starts a scheduled meet once the meet's binder has synced through RemoteApi. onStateChanged
 * reads the auto-record flag from remoteApi.isOnline and, for a plain meet, starts it directly.
 * For an audio or phone call, it fills in the given signer, saves the API_MXCallFlag setting and
 * leaves the start to ScheduledMeetCallback. A binder load failure disconnects and reports to the
 * callback, while onStatus only disconnects.
 */
package com.belrazo.binder.ui.meet;

import app.meet.RemoteApi;
import app.model.UserBinder;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

import com.belrazo.binder.ui.chat.ChatController;

class ScheduledMeetStarter extends RemoteApi.EmptySyncListener {
    final LiveMeetManager manager;
    final RemoteApi remoteApi;
    final ChatController.Signer signer;
    final UserBinder binder;
    final boolean video;
    final LiveMeetManager.StartSessionCallback callback;

    @Override
    public void onStateChanged(boolean unused) {
        Log.i("LiveMeetManager", "startScheduledMeet(), auto record enabled? {}".replace("{}", remoteApi.isOnline() + ""));
        // A null signer, or one with neither audioCall nor phoneCall set, takes the plain path.
        // That path builds a fresh Signer, so the passed one is not modified there.
        if (signer == null || (!signer.audioCall && !signer.phoneCall)) {
            ChatController.Signer options = new ChatController.Signer();
            options.topic = binder.getName();
            options.boardId = binder.getBoardId();
            // Auto-record comes from remoteApi.isOnline, the same value logged above.
            options.autoRecord = remoteApi.isOnline();
            options.withVideo = video;
            manager.startMeetWithConfig(options, null, callback);
            // Here the disconnect follows the start. On the call path it is left to
            // ScheduledMeetCallback, after the setting has been saved.
            remoteApi.disconnect();
        } else {
            Log.i("LiveMeetManager", "startScheduledMeet: start audio call");
            signer.topic = binder.getName();
            signer.boardId = binder.getBoardId();
            // On this path the caller's own signer object is filled in and later passed to
            // startMeet, so the caller sees these field changes.
            signer.autoRecord = remoteApi.isOnline();
            signer.withVideo = video;
            Map<String, String> map = new HashMap<>();
            map.put("API_MXCallFlag", Boolean.TRUE.toString());
            remoteApi.saveSettings(map, new ScheduledMeetCallback(this));
        }
    }

    @Override
    public void onStatus(int unused, String unused1) {
        if (remoteApi != null) {
            remoteApi.disconnect();
        }
    }

    @Override
    public void onWarningCode(int errorCode, String errorMessage) {
        Log.e("LiveMeetManager", "startScheduledMeet(), meet binder load failed, error code is " + errorCode + ", error message is " + errorMessage);
        if (remoteApi != null) {
            remoteApi.disconnect();
        }
        if (callback != null) {
            callback.onFailed(errorCode, errorMessage);
        }
    }

    ScheduledMeetStarter(LiveMeetManager livemeetmanager, RemoteApi remoteapi, ChatController.Signer options, UserBinder userbinder,
                         boolean flag, LiveMeetManager.StartSessionCallback startsessioncallback) {
        super();
        manager = livemeetmanager;
        remoteApi = remoteapi;
        signer = options;
        binder = userbinder;
        video = flag;
        callback = startsessioncallback;
    }
}
