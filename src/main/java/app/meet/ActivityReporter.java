/*
 * Reports one user action to the server as a POST_USER_ACTIVITY request built from the caller's
 * fields, and passes the server's result to a ResultCallback. The API client comes from
 * ClientFactory when the object is built, and it also supplies the request context. release has
 * nothing to free.
 */
package app.meet;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.core.ClientFactory;
import app.api.ApiClient;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

import java.util.UUID;

public class ActivityReporter implements PresenterContract {
    private static final String TAG = "k";

    private ApiClient client;

    public ActivityReporter() {
        this.client = ClientFactory.getClient();
    }

    @Override
    public void postUserActivity(String accountId, String actionGroupId, String actionTypeId, String clientIp, String boardId, String content, final ResultCallback<Void> callback) {
        // Each call gets a fresh random request id. The platform is fixed to Android, and board_id
        // and account_id are added only when they are non-empty.
        final ApiRequest req = new ApiRequest("POST_USER_ACTIVITY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setContext(client.getContext());

        //Construct parameters
        req.addParam("action_group_id", actionGroupId);
        req.addParam("action_type_id", actionTypeId);
        req.addParam("platform", "Android");
        req.addParam("client_ip", clientIp);
        if (!TextUtils.isEmpty(boardId)) {
            req.addParam("board_id", boardId);
        }

        if (!TextUtils.isEmpty(accountId)) {
            req.addParam("account_id", accountId);
        }

        if (TextUtils.equals(actionTypeId, "TO_DO_CREATED")) {
            req.addParam("todo_name", content);
        } else if (TextUtils.equals(actionTypeId, "TRANSACTION_CREATED")) {
            try {
                // With content "42" this adds transaction_sequence 42. With "abc" or null the
                // parse fails, the stack trace is printed, and the request is still sent without a
                // sequence.
                req.addParam("transaction_sequence", Integer.valueOf(content));
            } catch (NumberFormatException nf) {
                nf.printStackTrace();
            }

        } else {
            req.addParam("detail", content);
        }
        Log.i(TAG, "subscribe: req={}", req);


        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String requestId) {
                // The callback is called without a null check, so callers must pass one; a success
                // carries no value.
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {

                    callback.onSuccess(null);
                } else {
                    callback.onError3(resp.getCode(), resp.getMessage());
                }
            }
        });
    }

    @Override
    public void release() {
    }
}
