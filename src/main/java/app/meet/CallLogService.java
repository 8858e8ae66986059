/*
 * Lists and updates a user's call log entries through the API client. listTasks sends a
 * RETRIEVE_LIST request for the user's call_logs and turns each returned id into a CallLog,
 * reusing one object per id from a cache kept across calls. The update methods send
 * USER_UPDATE_CALL_LOG for one entry with the new call_status and a fixed client type; they differ
 * only in the extra fields they add. Every request is keyed to the user's object id, so the user
 * must come from the one-argument constructor; without it each call logs a warning and returns
 * without invoking the callback.
 */
package app.meet;

import com.belrazo.util.Log;

import app.model.CallLog;
import app.model.User;
import app.util.StringUtils;
import app.core.ClientFactory;
import app.api.ApiClient;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CallLogService implements TaskService {
    private static final String TAG = "g7";

    /**
     * Null with the no-argument constructor; isUserValid then stops every request.
     */
    private User user;

    private final ApiClient client;

    /**
     * Maps a call log id to the one CallLog object handed out for it, so repeated listings return
     * the same instances. It is read and written only inside a block synchronized on the map
     * itself.
     */
    private final Map<String, CallLog> callLogCache = new HashMap<String, CallLog>();

    public CallLogService() {
        this.client = ClientFactory.getApiClient();
    }

    /** Works on the given user's call log. */
    public CallLogService(User user) {
        // Runs the default constructor first, so the client is set as well as the user.
        this();
        this.user = user;
    }

    /**
     * 检查当前用户对象是否有效
     **/
    private boolean isUserValid() {
        if (user == null) {
            Log.w(TAG, "checkUserValid: current user object is null!");
            return false;
        }
        return true;
    }

    /**
     * A null response is dropped without calling back. On success the callback gets a list in
     * reply order. It gets null when the reply has no data or no call_logs list, and an empty list
     * when call_logs is empty. Any other status goes to onError with the reply's code and message.
     */
    private void handleCallLogsResponse(final ApiResponse response,
                                        final ResultCallback<List<CallLog>> callback) {
        if (response == null) {
            Log.w(TAG, "handleCallLogsResponse: no response content!");
            return;
        }

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final ResponseData data = response.getData();
            List<CallLog> logs = null;
            if (data != null) {
                final List<ResponseData> array = data.getList("call_logs");
                if (array != null) {
                    logs = new ArrayList<CallLog>();
                    synchronized (callLogCache) {
                        // Example: a reply with ids a and b, where a was listed before, yields
                        // [cached a, new b], and b is then cached for later listings.
                        for (final ResponseData current : array) {
                            final String id = current.getString("id");
                            CallLog log = callLogCache.get(id);
                            // Only new entries get an id and owner object id. A cached log is
                            // returned as it is. The owner comes from the user field.
                            if (log == null) {
                                log = new CallLog();
                                log.setId(id);
                                log.setObjectId(user.getObjectId());
                                callLogCache.put(id, log);
                            }
                            logs.add(log);
                        }
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(logs);
            }
        } else if (callback != null) {
            callback.onError(response.getCode(), response.getMessage());
        }
    }

    /**
     * Like setTaskStatus, but also sends board_id and session_key when binderId and muid are
     * non-empty. A null task or a missing user returns without calling back.
     */
    @Override
    public void updateTask(CallLog task, int status, String muid, String binderId, ResultCallback<Void> callback) {
        if (task == null) {
            Log.w(TAG, "updateCallLog: <log> cannot be null!");
            return;
        }

        if (!isUserValid()) {
            return;
        }

        final ApiRequest req = new ApiRequest("USER_UPDATE_CALL_LOG");
        // A fresh random request id for each update.
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(task.getId());
        req.setObjectId(user.getObjectId());
        req.addParam("call_status", status);
        if (!StringUtils.isEmpty(binderId)) {
            req.addParam("board_id", binderId);
        }

        if (!StringUtils.isEmpty(muid)) {
            req.addParam("session_key", muid);
        }
        // Every update method here sends the same client type code, 10.
        req.addParam("call_client_type", 10);

        Log.i(TAG, "updateCallLog: req={}", req);
        // Success completes with null. Any other status reports the reply's code and message. A
        // null callback makes the reply ignored.
        client.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String msg) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getCode(), response.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Results arrive through handleCallLogsResponse. Without a user nothing is sent and the
     * callback never runs.
     */
    @Override
    public void listTasks(final ResultCallback<List<CallLog>> callback) {
        if (!isUserValid()) {
            return;
        }

        final ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(user.getObjectId());
        req.addParam("property", "call_logs");
        Log.i(TAG, "subscribeCallLogs: req={}", req);
        client.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String msg) {
                handleCallLogsResponse(response, callback);
            }
        });
    }

    /**
     * Sends only the status and client type for the entry's id. A null task or a missing user
     * returns without calling back.
     */
    @Override
    public void setTaskStatus(CallLog task, int status, final ResultCallback<Void> callback) {
        if (task == null) {
            Log.w(TAG, "updateCallLog: <log> cannot be null!");
            return;
        }

        if (!isUserValid()) {
            return;
        }

        final ApiRequest req = new ApiRequest("USER_UPDATE_CALL_LOG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(task.getId());
        req.setObjectId(user.getObjectId());
        req.addParam("call_status", status);
        req.addParam("call_client_type", 10);
        Log.i(TAG, "updateCallLog: req={}", req);
        client.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String msg) {
                Log.i(TAG, "updateCallLog: response={}", response);
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getCode(), response.getMessage());
                    }
                }
            }
        });
    }

    /** The call log entry's status (a CallStatus code). */
    public void updateCallLogStatus(CallLog log, int status, ResultCallback<Void> callback) {
        // Sends the same request as setTaskStatus.
        setTaskStatus(log, status, callback);
    }

    /** The status with the telephony sub-state and the reason the call ended. */
    public void updateCallLogStatusDetails(CallLog log, int status, String subState, String resultReason,
                                           final ResultCallback<Void> callback) {
        // A null log or a missing user returns without calling back or logging about the log.
        if (log == null || !isUserValid()) {
            return;
        }
        final ApiRequest req = new ApiRequest("USER_UPDATE_CALL_LOG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(log.getId());
        req.setObjectId(user.getObjectId());
        req.addParam("call_status", status);
        req.addParam("call_client_type", 10);
        // subState and resultReason are passed to addParam as given, null included.
        req.addParam("call_sub_status", subState);
        req.addParam("call_result_reason", resultReason);
        client.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String msg) {
                // With no callback the reply is ignored.
                if (callback == null) return;
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(response.getCode(), response.getMessage());
                }
            }
        });
    }
}
