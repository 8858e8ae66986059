/*
 * Finishes the audio-call path of ScheduledMeetStarter once the call flag has been saved. On
 * success it starts the meet with the starter's signer; on error it reports the failure to the
 * starter's callback. In both cases it then disconnects the starter's RemoteApi if there is one.
 */
package com.belrazo.binder.ui.meet;

import app.meet.ResultCallback;

class ScheduledMeetCallback implements ResultCallback<Void> {
    final ScheduledMeetStarter starter;

    @Override
    public void onSuccess(Void unused) {
        // The meet is started before the disconnect, so startMeet runs while the connection is
        // still open.
        starter.manager.startMeet(starter.signer, null, false, starter.callback);
        if (starter.remoteApi != null) {
            starter.remoteApi.disconnect();
        }
    }

    @Override
    public void onError3(int errorCode, String errorMessage) {
        if (starter.remoteApi != null) {
            starter.remoteApi.disconnect();
        }
        if (starter.callback != null) {
            starter.callback.onFailed(errorCode, errorMessage);
        }
    }

    ScheduledMeetCallback(ScheduledMeetStarter scheduledmeetstarter) {
        super();
        starter = scheduledmeetstarter;
    }
}
