/*
 * Fetches the boards shared with the current user through one RETRIEVE_SHARED_BOARDS request and
 * passes the boards it keeps to a ResultCallback as UserBinder objects. initialize must be called
 * first, because the request reads both the client and the user; release has nothing to free.
 */
package app.meet;

import com.belrazo.util.Log;

import app.model.User;
import app.model.UserBinder;

import app.board.BoardUtils;

import app.api.ApiClient;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SharedBinderFetcher implements SharedBinderService {
    private static final String TAG = "m4";
    private ApiClient client;
    protected User currentUser;

    @Override
    public void initialize(ApiClient apiClient, User user) {
        this.client = apiClient;
        this.currentUser = user;
    }

    @Override
    public void release() {

    }

    @Override
    public void fetchSharedBinders2(final ResultCallback<List<UserBinder>> callback) {

        ApiRequest req = new ApiRequest("RETRIEVE_SHARED_BOARDS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setContext(client.getContext());
        req.addParam("user_id", currentUser.getUserId());

        Log.d(TAG, "fetchSharedBinders(), request={}", req);

        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String requestId) {
                Log.d(TAG, "fetchSharedBinders(), response={}", resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {

                    ResponseData respData = resp.getData();

                    List<UserBinder> binders = new ArrayList<>();
                    List<ResponseData> boards = respData.getList("boards");
                    if (boards != null) {
                        for (ResponseData binderData : boards) {
                            String boardId = binderData.getString("id");
                            // Each binder gets only the board id and an owner id taken from the
                            // client's context; no other field of the board entry is read.
                            UserBinder binder = new UserBinder();
                            binder.setBoardId(boardId);
                            binder.setOwnerId(client.getContext());


                            // Binders that BoardUtils marks hidden or excluded, or for which isAcd
                            // or isSr holds, are skipped.
                            if (BoardUtils.isHidden(binder) ||
                                    BoardUtils.isExcluded(binder) ||
                                    binder.isAcd() ||
                                    binder.isSr()) {
                                continue;
                            }

                            binders.add(binder);
                        }

                        // The callback may be null. Success delivers the filtered list, which is
                        // empty if every board was skipped.
                        if (callback != null) {
                            callback.onSuccess(binders);
                        }


                    }
                } else {
                    // Errors pass the response's code and message through onError3.
                    if (callback != null) {
                        callback.onError3(resp.getCode(), resp.getMessage());
                    }
                }




            }
        });
    }

}
