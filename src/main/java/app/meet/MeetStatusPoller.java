/*
 * Polls the server every two seconds for the signed-in account's meet status and turns each answer
 * into at most one listener call. subscribe and start only record the meet key and listener.
 * Polling begins with the first poll or refresh and then keeps itself going, because each
 * response, successful or not, queues the next poll on a main-thread Handler. An in-flight flag
 * lets at most one request run at a time. stop ends the loop by clearing the handler's queue and
 * dropping the handler, so later responses schedule nothing.
 */
package app.meet;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.api.ApiClient;
import app.core.ClientFactory;

import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import meet.MeetPoller;

public class MeetStatusPoller implements StatusPoller, MeetPoller {
    private static final String logTag = "o4";
    private final String accountId;
    private ApiClient client;
    private String meetKey;
    private StatusPoller.Listener listener;
    /**
     * Board id from the server, kept once filled; AtomicReference lets the response thread set it
     * safely.
     */
    private AtomicReference<String> boardId = new AtomicReference<>(null);
    /**
     * True from sending a request until its response arrives; guards against overlapping requests.
     */
    private final AtomicBoolean inFlight = new AtomicBoolean(false);
    /**
     * Bound to the main looper, so every queued poll runs on the main thread; message 100 is the
     * only one acted on.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    poll();
                    break;
            }
        }
    };

    public MeetStatusPoller(String accountId) {
        this.accountId = accountId;
        // The API client comes from the ClientFactory singleton at construction.
        client = ClientFactory.getInstance();
    }

    @Override
    public void poll() {
        // A poll attempted while a request is pending is dropped; the flag is cleared only when
        // that request's response comes back.
        if (!inFlight.compareAndSet(false, true)) {
            return;
        }
        Handler h = handler;
        if (h != null) {
            // Dropping any queued poll first means a manual refresh does not leave a second
            // timer-driven request waiting for the same cycle.
            h.removeMessages(100);
        }
        final ApiRequest req = new ApiRequest("QUERY_MEET_STATUS_BY_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        // An empty account id or meet key is left out of the request rather than sent blank.
        if (!TextUtils.isEmpty(accountId)) {
            req.put("account_id", accountId);
        }
        if (!TextUtils.isEmpty(meetKey)) {
            req.put("meet_key", meetKey);
        }
        client.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String message) {
                // Cleared before anything else, so the next scheduled poll can send even if this
                // answer is a failure.
                inFlight.set(false);
                if (response.isSuccess()) {
                    ResponseData data = response.getData();
                    if (data != null) {
                        // Only fills the board id while it is empty; a later answer with a
                        // different board id does not replace it.
                        if (TextUtils.isEmpty(boardId.get())) {
                            boardId.set(data.getString("board_id"));
                        }
                        String status = data.getString("meet_status");
                        int aosmStatus = data.getInt("aosm_status");
                        long rsvpUpdatedTime = data.getLong("aosm_status_updated_time");
                        Log.d(logTag, "subscribe: status={}, aosmStatus={}, rsvpUpdatedTime={}", status, aosmStatus, rsvpUpdatedTime);
                        // Only a not-joined answer passes the AOSM status and its update time; a
                        // status matching none of the four strings produces no listener call.
                        if ("MEET_STATUS_USER_NOT_JOINED".equals(status)) {
                            if (listener != null) {
                                listener.onUserNotJoined(aosmStatus, rsvpUpdatedTime);
                            }
                        } else if ("MEET_ENDED".equals(status)) {
                            if (listener != null) {
                                listener.onMeetEnded();
                            }
                        } else if ("MEET_STATUS_USER_DID_JOINED".equals(status)) {
                            if (listener != null) {
                                listener.onUserJoined();
                            }
                        } else if ("MEET_STATUS_USER_DID_DECLINED".equals(status)) {
                            if (listener != null) {
                                listener.onUserDeclined();
                            }
                        }
                    }
                }
                // The next poll is queued 2000 ms after each response, whether or not it
                // succeeded, so the interval runs from answer to next request.
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(100, 2000);
                }
            }
        });
    }

    @Override
    public void stop() {
        Log.d(logTag, "unsubscribe: ");
        if (handler != null) {
            // Dropping every queued message and then the handler itself means later responses and
            // poll calls queue nothing more.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void subscribe(String meetKey, StatusPoller.Listener listener) {
        // Only records the key and listener; no request is sent until poll or refresh is called.
        this.meetKey = meetKey;
        this.listener = listener;
    }

    @Override
    public void release() {
        stop();
    }

    @Override
    public void start(String meetKey, MeetPoller.Listener listener) {
        // Like subscribe, this records the key and listener but triggers no poll.
        subscribe(meetKey, listener);
    }

    @Override
    public void refresh() {
        poll();
    }
}
