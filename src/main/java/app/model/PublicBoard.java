/*
 * Treats a UserBinder as an org public board. It always reports itself as one, reads ownership
 * from is_board_owner instead of the base rule, and replaces makePublic with an
 * UPDATE_ORG_PUBLIC_BOARD request whose outcome goes to the callback.
 */
package app.model;

import app.meet.ResultCallback;

import app.api.ApiClient;

import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

import java.util.UUID;

public class PublicBoard extends UserBinder {

    public PublicBoard(String session, String id) {
        super(session, id);
    }

    public static PublicBoard fromBoard(UserBinder board) {
        // Builds a new wrapper from only the board's session key and id; no other state of the
        // given board is carried over.
        return new PublicBoard(board.getSessionKey(), board.getId());
    }

    @Override
    public boolean isOwner() {
        return getBoolean("is_board_owner");
    }

    @Override
    public boolean isOrgPublicBoard() {
        return true;
    }

    @Override
    public void makePublic(ResultCallback<Void> callback) {
        ApiRequest request = new ApiRequest("UPDATE_ORG_PUBLIC_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        // Uses the API client's current session key rather than this board's own.
        request.setSessionKey(apiClient.getSessionKey());
        request.setId(getId());
        request.addParam("accessed_time", 0L);
        apiClient.send(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        // The result type is Void, so success passes null; a null callback drops
                        // the outcome either way.
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

}
