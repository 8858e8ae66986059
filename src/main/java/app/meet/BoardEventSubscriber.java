/*
 * Subscribes to the pushed event stream of one board, named by binderId, and turns each payload
 * into calls on up to seven optional listener interfaces. Callers set the listeners and then call
 * subscribeEvents. It registers a callback under a fresh request id and sends SUBSCRIBE_BOARD, and
 * every successful push goes through handleSubscribedData. The last board state is kept in
 * boardState, so an empty push after MEET_STATE_UPTODATE does not fire onBoardReady a second time.
 * cleanup unsubscribes and drops every listener, so late pushes reach no one.
 */
package app.meet;

import com.belrazo.util.Log;

import app.api.ApiClient;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

import java.util.UUID;

public class BoardEventSubscriber {
    /**
     * The listener groups are independent and any of them may be left null; every dispatch below
     * checks for null before calling.
     */
    public interface AudioListener {
        void onAudioConfEnded();

        void onAudioConfStarted();

        void onAudioConfUpdated();

        void onAudioMutedByHost();

        void onAudioUnmutedByHost();
    }

    public interface ConnectionListener {
        void onDisconnected();

        void onReconnected();

        void onTimeout();
    }

    public interface DocumentShareListener {
        void onDocumentShareEnded();

        void onDocumentShareResumed();

        void onDocumentShareStarted();

        void onDocumentUpdated();

        void onPageChanged(String str);

        void onPageLocked(String str);

        void onSharingPaused();
    }

    public interface MeetListener {
        void onBoardReady();

        void onConferenceStarted();

        void onElapsedTime(long j);

        void onExpired();

        void onHostChanged();

        void onLockChanged();

        void onPresenterChanged();

        void onSessionEnded();
    }

    public interface PageSharingListener {

        void onLaserPointCleared(String str);
        void onPageSharingSwitched();


        void onPageSharingStopped();

        void onLaserPointMoved(String str, long j, long j2);

        /**
         * The three values are the event's page_id, status and timestamp, in that order.
         */
        void onVideoStatusUpdated(String str, int i, long j);
    }

    public interface RecordingListener {
        void onRecordingStatusUpdated(int i);
    }

    public interface VideoListener {
        void onVideoConfStarted();
    }

    private static String TAG = "m3";
    private AudioListener audioListener;
    private String binderId;
    /**
     * Last value of the payload's state field; null until the first state push and again after
     * cleanup.
     */
    private String boardState;
    private ApiClient client;
    private ConnectionListener connectionListener;
    private DocumentShareListener documentListener;
    private MeetListener meetListener;
    private PageSharingListener pageListener;
    private RecordingListener recordingListener;
    /**
     * Id the subscription callback is registered under. It is non-null only between
     * subscribeEvents and unsubscribeEvents, and cleanup uses it to decide whether to unsubscribe.
     */
    private String requestId;
    private VideoListener videoListener;

    public BoardEventSubscriber(ApiClient client, String binderId) {
        Log.w(TAG, "binderId = " + binderId + " this=" + this);
        this.client = client;
        this.binderId = binderId;
    }

    /**
     * A payload with a state field is treated only as a state update, and any event list in it is
     * ignored. Otherwise each entry of the event list is dispatched by its name.
     */
    private void handleSubscribedData(ResponseData resp) {
        Log.d(TAG, "onSubscribed dataResp = " + resp + " this=" + this);
        if (resp == null) {
            Log.e(TAG, "onSubscribed dataResp IS NULL!");
            return;
        }

        if (resp.hasField("state")) {
            boardState = resp.getString("state");
            Log.i(TAG, "onSubscribed: mBoardState= " + boardState);
            // These plain board states are only recorded. Only MEET_STATE_UPTODATE reaches a
            // listener, as onBoardReady; any other state value is recorded and nothing else
            // happens.
            if ("BOARD_STATE_READY".equals(boardState) ||
                    "BOARD_STATE_UPTODATE".equals(boardState)) {
                // plain board states need no handling
            } else if ("MEET_STATE_UPTODATE".equals(boardState)) {
                if (meetListener != null) {
                    meetListener.onBoardReady();
                }
            }
        } else if (resp.hasField("event")) {
            // Events are handled in list order, so listeners see, for example, a started event and
            // a following ended event in that order.
            for (ResponseData event : resp.getList("event")) {
                String name = event.getString("name");
                Log.d(TAG, "onSubscribed eventName= " + name + " this=" + this);
                // A name that matches no case is dropped after the debug log above.
                switch (name) {
                    case "MEET_PAGE_SHARING_SWITCHED":
                        if (pageListener != null) {
                            pageListener.onPageSharingSwitched();
                        }
                        break;
                    // Stopping page sharing also clears the document page, which is reported as
                    // onPageChanged with a null page id.
                    case "MEET_PAGE_SHARING_STOPPED":
                        if (pageListener != null) {
                            pageListener.onPageSharingStopped();
                        }
                        if (documentListener != null) {
                            documentListener.onPageChanged(null);
                        }
                        break;
                    case "MEET_VIDEO_STATUS_UPDATE":
                        if (pageListener != null) {
                            String newPageId = event.getString("page_id");
                            int status = event.getInt("status");
                            long sequence = event.getLong("timestamp");
                            pageListener.onVideoStatusUpdated(newPageId, status, sequence);
                        }
                        break;
                    case "MEET_LASER_POINT_MOVED":
                        if (pageListener != null) {
                            String pointPageId = event.getString("page_id");
                            long posX = event.getLong("laser_px");
                            long posY = event.getLong("laser_py");
                            pageListener.onLaserPointMoved(pointPageId, posX, posY);
                        }
                        break;
                    case "MEET_LASER_POINT_CLEARED":
                        if (pageListener != null) {
                            String pageId = event.getString("page_id");
                            pageListener.onLaserPointCleared(pageId);
                        }
                        break;
                    // The audio, video, document-share and telephony-ready events all also fire
                    // onConferenceStarted, so the meet listener can get it several times, once for
                    // each such event.
                    case "MEET_AUDIO_CONF_STARTED":
                        if (audioListener != null) {
                            audioListener.onAudioConfStarted();
                        }
                        if (meetListener != null) {
                            meetListener.onConferenceStarted();
                        }
                        break;
                    case "MEET_AUDIO_CONF_ENDED":
                        if (audioListener != null) {
                            audioListener.onAudioConfEnded();
                        }
                        break;
                    case "MEET_AUDIO_CONF_UPDATED":
                        if (audioListener != null) {
                            audioListener.onAudioConfUpdated();
                        }
                        break;
                    case "MEET_AUDIO_MUTED_BY_HOST":
                        if (audioListener != null) {
                            audioListener.onAudioMutedByHost();
                        }
                        break;
                    case "MEET_AUDIO_UNMUTED_BY_HOST":
                        if (audioListener != null) {
                            audioListener.onAudioUnmutedByHost();
                        }
                        break;
                    case "MEET_VIDEO_CONF_STARTED":
                        if (videoListener != null) {
                            videoListener.onVideoConfStarted();
                        }
                        if (meetListener != null) {
                            meetListener.onConferenceStarted();
                        }
                        break;
                    case "MEET_DS_CONF_STARTED":
                        if (documentListener != null) {
                            documentListener.onDocumentShareStarted();
                        }
                        if (meetListener != null) {
                            meetListener.onConferenceStarted();
                        }
                        break;
                    case "MEET_RECONNECTED":

                        if (connectionListener != null) {
                            connectionListener.onReconnected();
                        }
                        break;
                    case "MEET_DISCONNECTED":
                        if (connectionListener != null) {
                            connectionListener.onDisconnected();
                        }
                        break;
                    // The status is read as a long and narrowed to int. The values 0, 10, 20 and
                    // 25 map to page changed, page locked, sharing paused and sharing resumed; any
                    // other value calls nothing.
                    case "MEET_DS_STATUS_UPDATED":
                        if (documentListener != null) {
                            int status = (int) event.getLong("status");
                            String pageId = event.getString("page_id");
                            switch (status) {
                                case 0:
                                    documentListener.onPageChanged(pageId);
                                    break;
                                case 10:
                                    documentListener.onPageLocked(pageId);
                                    break;
                                case 20:
                                    documentListener.onSharingPaused();
                                    break;
                                case 25:
                                    documentListener.onDocumentShareResumed();
                                    break;
                            }
                        }
                        break;
                    case "MEET_RECORDING_UPDATE":
                        int status = event.getInt("status");
                        if (recordingListener != null) {
                            recordingListener.onRecordingStatusUpdated(status);
                        }
                        break;
                    case "MEET_PRESENTER_CHANGED":
                        if (meetListener != null) {
                            meetListener.onPresenterChanged();
                        }
                        break;
                    case "MEET_HOST_CHANGED":
                        if (meetListener != null) {
                            meetListener.onHostChanged();
                        }
                        break;
                    case "MEET_LOCK_STATUS_CHANGED":
                        if (meetListener != null) {
                            meetListener.onLockChanged();
                        }
                        break;
                    case "MEET_EXPIRED":
                        if (meetListener != null) {
                            meetListener.onExpired();
                        }
                        break;
                    case "MEET_ELAPSED_TIME":
                        // Elapsed time is read as an int and widened to long for onElapsedTime.
                        int elapsedTime = event.getInt("elapsed_time");
                        if (meetListener != null) {
                            meetListener.onElapsedTime(elapsedTime);
                        }
                        break;
                    case "MEET_TELEPHONY_CONF_READY":
                        if (meetListener != null) {
                            meetListener.onConferenceStarted();
                        }
                        break;
                    case "MEET_ENDED":
                        if (meetListener != null) {
                            meetListener.onSessionEnded();
                        }
                        break;
                    case "MEET_TIMEOUT":
                        if (connectionListener != null) {
                            connectionListener.onTimeout();
                        }
                        break;
                    case "MEET_DS_CONF_UPDATED":
                        if (documentListener != null) {
                            documentListener.onDocumentUpdated();
                        }
                        break;
                    case "MEET_DS_CONF_ENDED":
                        if (documentListener != null) {
                            documentListener.onDocumentShareEnded();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Unsubscribes only while a subscription is active, so a second cleanup sends nothing. The
     * listeners are then nulled, so pushes still in flight call nothing. boardState is cleared so
     * a later subscription can fire onBoardReady again.
     */
    public void cleanup() {
        Log.w(TAG, "cleanup mReqIdSubscribed=" + requestId);
        if (requestId != null) {
            unsubscribeEvents();
        }

        audioListener = null;
        documentListener = null;
        meetListener = null;
        connectionListener = null;
        pageListener = null;
        recordingListener = null;
        videoListener = null;
        boardState = null;
    }

    public void setPageListener(PageSharingListener listener) {
        Log.d(TAG, "setOnDocumentShareEventCallback listener=" + listener);
        pageListener = listener;
    }

    /**
     * Call this after setting the listeners: dispatch only goes to the listeners set at that
     * moment, and earlier events are not replayed.
     */
    public void subscribeEvents() {
        Log.d(TAG, "subscribeEvents this=" + this);

        ApiRequest req = new ApiRequest("SUBSCRIBE_BOARD");

        // Each call replaces requestId with a new random id.
        requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        // The request context is binderId here, not the client's context.
        req.setContext(binderId);

        // The callback is registered under the same id the request carries, before the request is
        // sent.
        client.subscribe(requestId, new ApiClient.SubscribeCallback() {
            @Override
            public void onResponse(ApiResponse resp, String requestId) {
                Log.d(TAG, "onResponse response=" + resp + " requestId=" + requestId);
                // A failed subscribe response is treated as the end of the session and reported to
                // the meet listener as onSessionEnded.
                if (resp.isOk()) {
                    handleSubscribedData(resp.getData());
                } else {
                    Log.e(TAG, "onResponse response=" + resp);
                    if (meetListener != null) {
                        Log.e(TAG, "onResponse think it is session ended!");
                        meetListener.onSessionEnded();
                    }
                }
            }

            @Override
            public void onExecute(ApiResponse response, String requestId) {
                // A successful push with no data counts as the board being ready, unless the last
                // recorded state was MEET_STATE_UPTODATE, which has already fired onBoardReady.
                if (response.isSuccess()) {
                    if (response.getData() == null) {
                        Log.i(TAG, "onExecute response.getDatas() IS NULL!");
                        if (meetListener != null && !"MEET_STATE_UPTODATE".equals(boardState)) {
                            meetListener.onBoardReady();
                        }
                        return;
                    }
                    handleSubscribedData(response.getData());
                } else if (!response.isNetworkError()){ //if not net work issue
                    Log.e(TAG, "onExecute response=" + response + " requestId=" + requestId);
                    if (meetListener != null) {
                        Log.e(TAG, "onExecute think it is session ended!");
                        meetListener.onSessionEnded();
                    }
                }
            }
        });
        client.sendSubscribeRequest(req);
    }

    /**
     * Drops the local callback first and clears requestId. It then uses a fresh request id to ask
     * the server to stop pushing events for binderId; the reply is only logged.
     */
    public void unsubscribeEvents() {
        Log.w(TAG, "unsubscribeEvents");
        client.unsubscribe(requestId);
        requestId = null;

        ApiRequest req = new ApiRequest("UNSUBSCRIBE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setContext(binderId);
        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String requestId) {
                if (resp.isOk()) {
                    Log.d(TAG, "unsubscribeEvents onReponse response=" + resp);
                } else {
                    Log.e(TAG, "unsubscribeEvents onResponse response=" + resp);
                }
            }
        });
    }

    /**
     * Each setter replaces the previous listener, and passing null stops that group of events.
     */
    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    public void setRecordingListener(RecordingListener listener) {
        recordingListener = listener;
    }

    public void setDocumentListener(DocumentShareListener listener) {
        documentListener = listener;
    }

    public void setMeetListener(MeetListener listener) {
        meetListener = listener;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void setAudioListener(AudioListener listener) {
        audioListener = listener;
    }
}
