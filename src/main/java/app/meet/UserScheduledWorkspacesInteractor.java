/*
 * Tracks a user's scheduled boards as UserBinder objects owned by the current user id, through
 * one-shot duration loads and live subscriptions. loadBoards forwards to
 * retrieveScheduledWorkspacesList. Its reply fills the boards map but returns only that reply's
 * boards. loadAllBoards subscribes with no time range: the first reply merges into the map and
 * returns every cached board, and later updates become batches for the single listener set by
 * addListener.
 */
package app.meet;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model.UserBinder;
import app.core.ClientFactory;
import app.api.ApiClient;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UserScheduledWorkspacesInteractor implements BoardRepository {
    private ApiClient client;
    private BoardRepository.BoardListener listener;
    /**
     * Gets one entry per subscribe call. Entries are never removed in this class.
     */
    private List<String> subscriptionIds;
    /**
     * Cache keyed by board id, shared by one-shot loads, subscription replies and updates.
     */
    private Map<String, UserBinder> boards = new HashMap<>();

    public UserScheduledWorkspacesInteractor() {
        subscriptionIds = new ArrayList<>();
        client = ClientFactory.getClient();
    }

    /**
     * Merges the reply into the cache and returns the whole cache, so boards from earlier loads
     * are included too. A failure passes code 0 with the reply's text.
     */
    private void onScheduledBoardsRetrieved(ApiResponse response, final ResultCallback<Collection<UserBinder>> callback) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<ResponseData> scheList = response.getData().getDataList("scheduled_boards");
            if (scheList != null) {
                for (ResponseData item : scheList) {
                    String boardId = item.getString("id");
                    UserBinder binder = new UserBinder();
                    binder.setId(boardId);
                    binder.setObjectId(client.getUserId());
                    boards.put(boardId, binder);
                }
            }
            if (callback != null) {
                callback.onSuccess(boards.values());
            }
        } else {
            if (callback != null) {
                callback.onError(0, response.toString());
            }
        }
    }

    /**
     * ADD reuses or creates a board and caches it. UPDATE reuses a cached board or builds a fresh
     * one, invalidates it, and leaves the cache alone. DELETE removes the board from the cache,
     * and builds one when the id was unknown, so every deleted id is reported.
     */
    private void handleWorkspacesUpdate(ApiResponse response) {
        Log.d("UserScheduledWorkspacesInteractor", "handleWorkspacesUpdate response = {}", response);
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<ResponseData> scheList = response.getData().getDataList("scheduled_boards");
            if (scheList != null) {
                List<UserBinder> addedBinders = null;
                List<UserBinder> updateBinders = null;
                List<UserBinder>  removedBinders = null;
                for (ResponseData item : scheList) {
                    String boardId = item.getString("id");
                    String operation = item.getString("operation");
                    if ("ADD".equals(operation)) {
                        UserBinder binder = boards.get(boardId);
                        if (binder == null) {
                            binder = new UserBinder();
                            binder.setId(boardId);
                            binder.setObjectId(client.getUserId());
                            boards.put(boardId, binder);
                        }
                        if (addedBinders == null) {
                            addedBinders = new ArrayList<>();
                        }
                        addedBinders.add(binder);
                    } else if ("UPDATE".equals(operation)) {
                        // changed boards are reported but not cached
                        UserBinder binder = boards.get(boardId);
                        if (binder == null) {
                            binder = new UserBinder();
                            binder.setId(boardId);
                            binder.setObjectId(client.getUserId());
                        }
                        if (updateBinders == null) {
                            updateBinders = new ArrayList<>();
                        }
                        binder.invalidate();
                        updateBinders.add(binder);
                    } else if ("DELETE".equals(operation)) {
                        UserBinder binder = boards.remove(boardId);
                        if (binder == null) {
                            binder = new UserBinder();
                            binder.setId(boardId);
                            binder.setObjectId(client.getUserId());
                        }
                        if (removedBinders == null) {
                            removedBinders = new ArrayList<>();
                        }
                        removedBinders.add(binder);
                    }
                }
                // Only non-empty batches are delivered. With no listener set the cache has still
                // changed, but nobody is told.
                if(listener != null) {
                    if (addedBinders != null && !addedBinders.isEmpty()) {
                        listener.onBoardsChanged(addedBinders);
                    }
                    if (updateBinders != null && !updateBinders.isEmpty()) {
                        listener.onBoardsAdded(updateBinders);
                    }
                    if (removedBinders != null && !removedBinders.isEmpty()) {
                        listener.onBoardsRemoved(removedBinders);
                    }
                }
            }
        }
    }

    /**
     * Returns only this reply's boards, in reply order, while also caching them. An existing entry
     * with the same id is replaced by the new object.
     */
    private void onScheduledBoardsLoaded(final ResultCallback callback, ApiResponse response, String reqeustID) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<UserBinder> result = new ArrayList<>();
            List<ResponseData> scheList = response.getData().getDataList("scheduled_boards");
            if (scheList != null) {
                for (ResponseData item : scheList) {
                    String boardId = item.getString("id");
                    UserBinder binder = new UserBinder();
                    binder.setId(boardId);
                    binder.setObjectId(client.getUserId());
                    result.add(binder);
                    boards.put(boardId, binder);
                }
            }
            if (callback != null) {
                callback.onSuccess(result);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    public void retrieveScheduledWorkspacesList(long fromTimestamp, long toTimestamp, String boardId, final ResultCallback<Collection<UserBinder>> callback) {
        final ApiRequest request = new ApiRequest("USER_LOAD_DURATION_SCHEDULED_BOARDS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setTargetId(client.getUserId());
        // The range is sent only when both bounds are positive, so from 0 and to 500 sends no
        // range at all.
        if (fromTimestamp > 0 && toTimestamp > 0) {
            request.addData("from_timestamp", fromTimestamp);
            request.addData("to_timestamp", toTimestamp);
        }
        // An empty or null boardId leaves out the original-board filter.
        if (!TextUtils.isEmpty(boardId)) {
            request.addData("original_board_id", boardId);
        }
        Log.d("UserScheduledWorkspacesInteractor", "retrieveScheduleWorkspacesList(), request={}", request);
        client.sendRequest(request, (response, requestId) -> onScheduledBoardsLoaded(callback, response, requestId));
    }

    public void subscribeScheduledWorkspaces(long fromTimestamp, long toTimestamp, final ResultCallback<Collection<UserBinder>> callback) {
        // Throws only when from is greater than to. Equal values pass, including the 0, 0 used by
        // loadAllBoards.
        if (fromTimestamp > toTimestamp) {
            throw new IllegalArgumentException("subscribeScheduleWorkspaces(), <startTime> is greater than <endTime>");
        }

        // This id is both the subscriber key and the request id, which ties replies to this
        // callback.
        String subId = UUID.randomUUID().toString();
        subscriptionIds.add(subId);

        client.registerSubscriber(subId, new ApiClient.SubscribeCallback() {
            @Override
            public void onInitialResponse(ApiResponse response, String requestId) {
                onScheduledBoardsRetrieved(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String event) {
                handleWorkspacesUpdate(response);
            }
        });

        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(subId);
        request.setSubscribe(true);
        request.setTargetId(client.getUserId());
        request.addData("property", "scheduled_boards");
        // Here the range goes in as params, while retrieveScheduledWorkspacesList puts it in the
        // data.
        if (fromTimestamp > 0 && toTimestamp > 0) {
            request.addParam("from_timestamp", fromTimestamp);
            request.addParam("to_timestamp", toTimestamp);
        }
        Log.d("UserScheduledWorkspacesInteractor", "subscribeScheduleWorkspaces(), request={}", request);
        client.sendSubscriptionRequest(request);
    }

    @Override
    public void addListener(BoardRepository.BoardListener boardListener) {
        // Replaces any earlier listener, since only one is held.
        this.listener = boardListener;
    }

    @Override
    public void loadBoards(long startTime, long endTime, ResultCallback<Collection<UserBinder>> callback) {
        retrieveScheduledWorkspacesList(startTime, endTime, null, callback);
    }

    @Override
    public void loadAllBoards(ResultCallback<Collection<UserBinder>> callback) {
        // A 0, 0 range passes the order check and sends no bounds.
        subscribeScheduledWorkspaces(0, 0, callback);
    }
}
