/*
 * Wraps the ApiClient taken from ClientFactory with request builders for the signed-in user's
 * binders and for operations on one bound board. Most methods build an ApiRequest with a random
 * UUID request id, send it, and turn the ApiResponse into onSuccess or onError3 on a
 * ResultCallback. A timeline subscription fills the binders map, then feeds ADD, UPDATE and DELETE
 * pushes to binderListener until disconnect or unsubscribeBinders drops it. Board-level methods
 * act on the boardId field, which createBoard, updateBoard, followBoard and attachListener set, so
 * one of those must run before the calls that read it. attachListener keeps a single board
 * subscription whose updates reach boardListener.
 */
package app.meet;

import android.text.TextUtils;

import app.access.AccessLevel;
import app.api.ApiClient;
import app.board.BoardUtils;
import app.flow2.ChatSearchRequest;
import app.flow2.TextMessagePayload;
import app.listener.ConnectionListener;
import app.model.Binder2;
import app.model.BoardRole;
import app.model.Comment;
import app.model.Contact;
import app.model.Feed;
import app.model.Item;
import app.model.PublicBoard;
import app.model.Room;
import app.model.Task;
import app.model.User;
import app.model.UserBinder;
import app.model.Workflow;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import app.core.ClientFactory;
import app.core.Filter2;
import app.util.StringUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import model.FeedActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link BoardService} implementation for user binders.
 * <p>
 * Call {@link #listActiveBinders(boolean, ResultCallback)} to retrieve the binders and receive
 * the subsequent updates, and {@link #disconnect()} to release the subscriptions.
 */
public class UserBinderInteractorImpl implements BoardService, BinderApi {
    private BoardService.Listener archivedListener;
    /**
     * Receives the grouped changes from handleBindersUpdate. It is set through setBinderListener
     * or setListener(BinderApi.ListListener), and unsubscribeBinders sets it back to null.
     */
    private BoardService.ListListener binderListener;
    /**
     * Request id of the open RETRIEVE_TIMELINE_V1 subscription. subscribe3 treats null or empty as
     * "not subscribed", so unsubscribeBinders must clear it before a subscription with other flags
     * can start.
     */
    private String timelineSubscriptionId;
    /**
     * Checked and reset by unsubscribeTempBinders. A non-empty value there means a subscription
     * the client must release.
     */
    private String tempSubscriptionId;
    /**
     * Cache keyed by user-binder id. handleTimelineResponse fills it and handleBindersUpdate keeps
     * it current. The create and query handlers reuse an entry when its id is already known, so
     * callers may get the same instance the listener sees.
     */
    private Map<String, UserBinder> binders = new HashMap<>();
    private Map<String, PublicBoard> tempBinders = new HashMap<>();
    /**
     * The one client used for every request and subscription of this instance. It is assigned once
     * in the constructor.
     */
    private ApiClient binderSdk;

    public UserBinderInteractorImpl() {
        this.binderSdk = ClientFactory.getApiClient();
    }

    /**
     * Applies one push from the timeline subscription to the cache and reports it. Each entry of
     * the boards list carries an id and an operation. Entries are grouped into added, updated and
     * deleted lists, and each non-empty list goes to binderListener in that order. Unsuccessful
     * responses and responses without a boards list change nothing.
     */
    private void handleBindersUpdate(ApiResponse resp) {
        Log.i("UserBindersInteractorImpl", "handleBindersUpdate, " + resp);
        if (resp.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
            return;
        }

        ResponseData respData = resp.getData();
        List<ResponseData> respBindersData = respData.getList("boards");
        if (respBindersData == null) {
            return;
        }

        // The lists stay null until their first entry, so an operation that did not occur in this
        // push leads to no listener call.
        List<UserBinder> added = null;
        List<UserBinder> updated = null;
        List<UserBinder> deleted = null;
        for (ResponseData binderData : respBindersData) {
            String binderId = binderData.getString("id");
            String operation = binderData.getString("operation");
            // ADD for an id already cached reuses that object, so repeated ADDs report one
            // instance and keep one map entry. A new id gets a bare binder holding only the id and
            // the current user as identifier.
            if ("ADD".equals(operation)) {
                UserBinder binder = binders.get(binderId);
                if (binder == null) {
                    binder = new UserBinder();
                    binder.setId(binderId);
                    binder.setIdentifier(binderSdk.getUserId());
                    binders.put(binderId, binder);
                }

                if (added == null) {
                    added = new ArrayList<>();
                }
                added.add(binder);
            } else if ("UPDATE".equals(operation)) {
                // UPDATE for an id that is not in the cache is dropped, since there is no object
                // to refresh. A known binder is queued and then has clearCache called, so the
                // listener gets that same instance afterwards.
                UserBinder binder = binders.get(binderId);
                if (binder != null) {
                    if (updated == null) {
                        updated = new ArrayList<>();
                    }
                    updated.add(binder);

                    binder.clearCache();
                }
            } else if ("DELETE".equals(operation)) {
                // DELETE takes the binder out of the cache and always reports it, even if no ADD
                // came first. Operations other than ADD, UPDATE and DELETE fall through every
                // branch and are skipped.
                if (deleted == null) {
                    deleted = new ArrayList<>();
                }

                UserBinder binder = binders.remove(binderId);
                if (binder == null) {
                    // DELETE/RESIGN the BINDER that did not created yet before.
                    binder = new UserBinder();
                    binder.setId(binderId);
                    binder.setIdentifier(binderSdk.getUserId());
                }
                deleted.add(binder);
            }
        }

        // With no listener set, the cache is still updated; the changes are just not reported.
        if (binderListener != null) {
            if (added != null && !added.isEmpty()) {
                binderListener.onBindersAdded(added);
            }

            if (updated != null && !updated.isEmpty()) {
                binderListener.onBindersUpdated(updated);
            }

            if (deleted != null && !deleted.isEmpty()) {
                binderListener.onBindersDeleted(deleted);
            }
        }
    }

    /**
     * Shared ending of the create calls: createBinder3, joinBinder with invitees, and findBinder
     * through handleCreateWorkflowResponse with newWorkflow true. On failure the error goes to the
     * callback. On success it finds or builds the binder for the returned id and applies the
     * default notification level with updateBinder. It then reports the binder, or for a new
     * workflow runs createWorkflow, which reports it in turn.
     */
    private void handleCreateBinderResponse(ApiResponse resp, boolean newWorkflow, ResultCallback<UserBinder> callback) {
        Log.d("UserBindersInteractorImpl", "handleCreateBinderResponse, response={}, newEmptyWorkflow={}", resp, newWorkflow);
        if (resp.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            }
            return;
        }

        ResponseData data = resp.getData();
        String binderId = data.getString("id");

        // Only a cached entry is reused. A freshly built binder is not stored in binders, so the
        // cache gains it only through a later ADD push or timeline response.
        UserBinder binder = binders.get(binderId);
        if (binder == null) {
            binder = new UserBinder();
            binder.setId(binderId);
            binder.setIdentifier(binderSdk.getUserId());
        }

        final UserBinder binderToCreate = binder;
        // Deferred so that both outcomes of updateBinder below start the same workflow creation.
        final Runnable runnable = () -> {
            createWorkflow(binderToCreate, callback);
        };

        // Update default binder settings.
        updateBinder(binder, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("UserBindersInteractorImpl", "applyDefaultNotificationSettings: success");
                if (newWorkflow) {
                    runnable.run();
                } else if (callback != null) {
                    callback.onSuccess(binderToCreate);
                }
            }

            // A failure to apply the notification level is only logged. The create request already
            // succeeded, so the flow goes on exactly as on success and the caller never sees this
            // error.
            @Override
            public void onError3(int errorCode, String errorMsg) {
                Log.e("UserBindersInteractorImpl", "applyDefaultNotificationSettings: errorCode={}, message={}", errorCode, errorMsg);
                if (newWorkflow) {
                    runnable.run();
                } else if (callback != null) {
                    callback.onSuccess(binderToCreate);
                }
            }
        });
    }

    /**
     * Turns the SET_BOARD_ACTIVE_STATUS answer into onSuccess(null) or onError3. Without a
     * callback the response is only logged.
     */
    private static void handleActivateResponse(ResultCallback<Void> callback, ApiResponse response, String reqId) {
        Log.d("UserBindersInteractorImpl", "activateBinder, resp={}", response);
        if (callback == null) {
            return;
        }

        if (response.isSuccess()) {

            callback.onSuccess(null);
        } else {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Reports the ids the server lists under boards in the ARCHIVE_BOARD answer, not the requested
     * ids. binderIds only sets the initial capacity of the result list. A success without data
     * gives an empty list. For example, asking for [a, b] when the answer lists only [a] reports
     * [a].
     */
    private static void handleArchiveResponse(ResultCallback<List<String>> callback, List<String> binderIds, ApiResponse response, String reqId) {
        Log.d("UserBindersInteractorImpl", "markBindersAsArchived(), response={}", response);
        if (callback == null) {
            return;
        }

        if (response.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
            return;
        }

        ResponseData data = response.getData();
        List<String> addedBinders = new ArrayList<>(binderIds.size());
        if (data != null) {
            List<String> ids = data.getStringList("boards");
            addedBinders.addAll(ids);
        }
        callback.onSuccess(addedBinders);
    }

    /**
     * Builds a controller for the binder's board and calls fetchSubscription on it with two empty
     * strings. WorkflowCreateCallback then hands the binder to the original callback whatever the
     * outcome.
     */
    private void createWorkflow(UserBinder binder, ResultCallback<UserBinder> callback) {
        BinderControllerImpl controller = new BinderControllerImpl(new Room(binder.getBoardId()));
        ResultCallback<Workflow> createWorkflowCallback = new WorkflowCreateCallback(this, callback, binder);
        controller.fetchSubscription("", "", createWorkflowCallback);
    }

    /**
     * Maps READ_AUTO_ARCHIVED_BOARDS into a SearchResult. The keys sequence, count and page_start
     * become sequence, total count and next sequence. Each entry of result becomes a FeedItem with
     * its board and userboard ids. A success without data gives an empty result. The next sequence
     * comes from the key that readAutoArchivedBinders2 sends back as page_start for the following
     * page.
     */
    private static void handleAutoArchivedResponse(ResultCallback<ItemService2.SearchResult> callback, ApiResponse response, String reqId) {
        Log.d("UserBindersInteractorImpl", "readAutoArchivedBinders(), response={}", response);
        if (!response.isSuccess()) {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
            return;
        }

        ItemService2.SearchResult result = new ItemService2.SearchResult();
        ResponseData respData = response.getData();
        if (respData == null) {
            callback.onSuccess(result);
            return;
        }
        result.setSequence(respData.getString("sequence"));
        result.setTotalCount(respData.getInt("count"));
        result.setNextSequence(respData.getString("page_start"));
        for (ResponseData data : respData.getList("result")) {
            ItemService2.FeedItem item = new ItemService2.FeedItem();
            item.setBoardId(data.getString("board_id"));
            item.setUserBoardId(data.getString("userboard_id"));
            result.addItem(item);
        }
        callback.onSuccess(result);
    }

    /**
     * Turns the ACCEPT_BOARD answer from joinBinder into onSuccess(null) or onError3. Without a
     * callback it only logs.
     */
    private static void handleJoinResponse(ResultCallback<Void> callback, ApiResponse response, String reqId) {
        Log.d("UserBindersInteractorImpl", "joinBinder, resp={}", response);
        if (callback == null) {
            return;
        }

        if (response.isSuccess()) {

            callback.onSuccess(null);
        } else {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Used by deleteBinder2 for org public boards. It sends UPDATE_ORG_PUBLIC_BOARD on the
     * user-binder id with accessed_time 0, instead of the unread-badge request used for other
     * boards.
     */
    private ApiRequest createOrgPublicBoardRequest(UserBinder binder) {
        ApiRequest request = new ApiRequest("UPDATE_ORG_PUBLIC_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setUserId(binderSdk.getUserId());
        request.setObjectId(binder.getId());
        request.addParam("accessed_time", 0L);
        return request;
    }

    /**
     * Builds a new UserBinder for every entry of boards and stores it under its id, replacing any
     * cached instance. board_id becomes the inner board id and real_board_id the board id. is_meet
     * and last_feed_timestamp are set only when their keys are present, so missing keys keep the
     * UserBinder defaults. The callback gets the whole cache, not just this response's entries.
     */
    private void handleTimelineResponse(ApiResponse resp, ResultCallback<Collection<UserBinder>> callback) {
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData respData = resp.getData();
            List<ResponseData> respBindersData = respData.getList("boards");
            if (respBindersData != null) {
                for (ResponseData binderData : respBindersData) {
                    String binderId = binderData.getString("id");
                    String boardId = binderData.getString("board_id");
                    String realBoardId = binderData.getString("real_board_id");
                    UserBinder binder = new UserBinder();
                    binder.setId(binderId);
                    binder.setIdentifier(binderSdk.getUserId());
                    binder.setBoardId(realBoardId);
                    binder.setInnerBoardId(boardId);
                    if (binderData.hasKey("is_meet")) {
                        binder.setMeet(binderData.getBoolean("is_meet"));
                    }

                    if (binderData.hasKey("last_feed_timestamp")) {
                        binder.setLastFeedTimestamp(binderData.getLong("last_feed_timestamp"));
                    }
                    binders.put(binderId, binder);
                }
            }

            if (callback != null) {
                // values() is a view backed by the map, so later pushes from handleBindersUpdate,
                // and clear, change what the caller holds.
                callback.onSuccess(binders.values());
            }
        } else if (callback != null) {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Response path of findBinder. It is the same as a plain create, except that newWorkflow is
     * true, so a workflow is created after the notification level is applied.
     */
    private void handleCreateWorkflowResponse(ResultCallback<UserBinder> callback, ApiResponse response, String reqId) {
        handleCreateBinderResponse(response, true, callback);
    }

    /**
     * Each entry of result becomes a Room whose identifier is inner_board_id. A success without a
     * result list gives an empty list. A failure reports the error, and a null callback drops
     * either outcome.
     */
    private void handleContentLibraryResponse(ApiResponse response, ResultCallback<List<Room>> callback) {
        List<Room> workflows = new ArrayList<>();
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            List<ResponseData> list = data.getList("result");
            if (list != null) {
                for (ResponseData rd : list) {
                    String boardId = rd.getString("board_id");
                    String innerBoardId = rd.getString("inner_board_id");
                    Room workflow = new Room();
                    workflow.setIdentifier(innerBoardId);
                    workflows.add(workflow);
                }
            }
            if (callback != null) {
                callback.onSuccess(workflows);
            }
        } else if (callback != null) {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Sends a request of the given type about the binder's board: the binder's user id, and the
     * board id as the id param. The answer goes straight to respCb. An empty type throws
     * IllegalArgumentException before anything is sent.
     */
    private <T> void sendRequest2(UserBinder binder, String reqType, ApiClient.ResponseCallback respCb) {
        if (StringUtils.isEmpty(reqType)) {
            throw new IllegalArgumentException("<type> must not be empty");
        }

        String reqId = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest(reqType);
        req.setRequestId(reqId);
        req.setUserId(binder.getUserId());
        req.addParam("id", binder.getBoardId());
        Log.d("UserBindersInteractorImpl", "sendRequest(), request={}", req);
        binderSdk.send(req, respCb);
    }

    @Override
    public void listPendingItems(final ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("DELETE_TEMP_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        Log.d("UserBindersInteractorImpl", "deleteTempBoard(), request={}", req);
        binderSdk.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                Log.d("UserBindersInteractorImpl", "deleteTempBoard, " + resp);
                if (resp.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }

    @Override
    public void updateBinder(UserBinder binder, final ResultCallback<Void> callback) {
        final int notifyLevel = SessionManager2.getInstance().getDefaultNotificationLevel();
        Log.d("UserBindersInteractorImpl", "applyDefaultNotificationSettings: default notification settings -> {}", notifyLevel);
        setBinderPermission(binder, notifyLevel, callback);
    }

    /**
     * Sends CREATE_BOARD with a null name sent as an empty string. An org public board is marked
     * restricted; any other board asks for the member avatar as cover. isTemp adds is_temp. The
     * answer runs through handleCreateBinderResponse without workflow creation. createTempBinder
     * and getCurrentBinder call this with an empty name and isTemp true; getUser calls it with a
     * name and isTemp false.
     */
    public void createBinder3(String binderName, boolean isOrgPublicBoard, boolean isTemp, final ResultCallback<UserBinder> callback) {
        ApiRequest req = new ApiRequest("CREATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("name", binderName == null ? "" : binderName);

        if (isOrgPublicBoard) {
            req.addParam("is_restricted", Boolean.TRUE);
        } else {
            // Use member(user or teammate) avatar as board cover.
            req.addParam("is_use_member_avatar_as_cover", Boolean.TRUE);
        }

        if (isTemp) {
            req.addParam("is_temp", Boolean.TRUE);
        }
        Log.d("UserBindersInteractorImpl", "createBinder(), request={}", req);
        binderSdk.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                handleCreateBinderResponse(resp, false, callback);
            }
        });
    }

    /**
     * Sends ACCEPT_BOARD with the binder id and the orgId argument as invite_code. The answer is
     * mapped by handleJoinResponse.
     */
    public void joinBinder(String binderId, String orgId, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("ACCEPT_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("id", binderId);
        req.addParam("invite_code", orgId);

        Log.d("UserBindersInteractorImpl", "joinBinder, req={}", req);
        binderSdk.send(req, (resp, reqId) -> handleJoinResponse(callback, resp, reqId));
    }

    @Override
    public void disconnect() {
        unsubscribeBinders();
        unsubscribeTempBinders();
    }

    @Override
    public void renameBinder(final UserBinder binder, String newName, final ResultCallback<UserBinder> callback) {
        if (binder == null) {
            Log.w("UserBindersInteractorImpl", "duplicateBinder(), <userBinder> cannot be null!");
            return;
        }

        if (StringUtils.isEmpty(newName)) {
            Log.w("UserBindersInteractorImpl", "duplicateBinder(), <newName> cannot be empty!");
            return;
        }
        ApiRequest req = new ApiRequest("DUPLICATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(binderSdk.getUserId());
        req.addParam("name", newName);
        req.addParam("id", binder.getBoardId());
        Log.d("UserBindersInteractorImpl", "duplicateBinder(), req={}", req);
        binderSdk.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String responseId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    UserBinder newBinder = null;
                    if (data != null) {
                        String newBinderId = data.getString("id");
                        newBinder = new UserBinder();
                        newBinder.setId(newBinderId);
                        newBinder.setIdentifier(binderSdk.getUserId());
                    }
                    if (callback != null) {
                        callback.onSuccess(newBinder);
                    }
                } else if (callback != null) {
                    callback.onError3(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void listBinders(final ResultCallback<UserBinder> callback) {
        ApiRequest req = new ApiRequest("CREATE_TEMP_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        Log.d("UserBindersInteractorImpl", "createTempBoard(), request={}", req);
        binderSdk.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                Log.d("UserBindersInteractorImpl", "createTempBoard, " + resp);
                if (resp.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                    return;
                }

                ResponseData data = resp.getData();
                String binderId = data.getString("id");
                UserBinder binder = binders.get(binderId);
                if (binder == null) {
                    binder = new UserBinder();
                    binder.setId(binderId);
                    binder.setIdentifier(binderSdk.getUserId());
                }

                if (callback != null) {
                    callback.onSuccess(binder);
                }
            }
        });
    }

    /**
     * Reads the binders that were archived automatically.
     *
     * @param pageStart page start index.
     * @param pageSize  page Size for the inquiry.
     */
    public void readAutoArchivedBinders2(String pageStart, int pageSize, ResultCallback<ItemService2.SearchResult> callback) {
        // The callback is required here, because handleAutoArchivedResponse calls it without a
        // null check.
        ApiRequest req = new ApiRequest("READ_AUTO_ARCHIVED_BOARDS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(binderSdk.getUserId());
        req.addParam("page_start", pageStart);
        req.addParam("page_size", pageSize);
        Log.d("UserBindersInteractorImpl", "readAutoArchivedBinders(), req={}", req);
        binderSdk.send(req, (resp, reqId) -> handleAutoArchivedResponse(callback, resp, reqId));
    }

    @Override
    public void uploadPage(UserBinder binder, ChatSearchRequest invitees, int accessType, String emailType, boolean fromAddOn, boolean inviteDirectly, final ResultCallback<Void> callback) {
        if (binder != null && invitees != null) {
            ApiRequest req = new ApiRequest("BOARD_INVITE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setUserId(binder.getUserId());
            req.setBinderId(binder.getBoardId());
            if (binderSdk.isAdmin(binder.getBoardId())) {
                req.setAdmin(true);
            }
            req.addParam("access_type", accessType);
            List<String> emails = invitees.getEmails();
            if (emails != null && !emails.isEmpty()) {
                req.addParam("emails", emails);
            }

            List<String> userIds = invitees.getUserIds();
            if (userIds != null && !userIds.isEmpty()) {
                req.addParam("user_ids", userIds);
            }

            List<String> uniqueIds = invitees.getUniqueIds();
            if (uniqueIds != null && !uniqueIds.isEmpty()) {
                req.addParam("unique_ids", uniqueIds);
            }

            List<String> teamIds = invitees.getTeamIds();
            if (teamIds != null && !teamIds.isEmpty()) {
                req.addParam("team_ids", teamIds);
            }

            Map<String, List<String>> crossOrgUniqueIdsMap = invitees.getCrossOrgUniqueIds();
            if (crossOrgUniqueIdsMap != null && !crossOrgUniqueIdsMap.isEmpty()) {
                // One object per org, e.g. {orgA: [u1, u2]} becomes [{org_id: orgA, unique_ids:
                // [u1, u2]}]. The order follows the map's key set.
                List values = new ArrayList();
                for (String orgId : crossOrgUniqueIdsMap.keySet()) {
                    Map obj = new HashMap();
                    obj.put("org_id", orgId);
                    obj.put("unique_ids", crossOrgUniqueIdsMap.get(orgId));
                    values.add(obj);
                }
                req.addParam("cross_org_unique_ids", values);
            }

            if (!StringUtils.isEmpty(emailType)) {
                req.addParam("message", emailType);
            }

            req.addBoolParam("email_off", fromAddOn);
            req.addBoolParam("invite_directly", inviteDirectly);

            Log.d("UserBindersInteractorImpl", "inviteMembers(), request={}", req);
            binderSdk.send(req, new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse resp, String reqId) {
                    Log.d("UserBindersInteractorImpl", "inviteMembers(), response={}", resp);
                    if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else if (callback != null) {
                        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            });
        } else {
            Log.w("UserBindersInteractorImpl", "inviteMembers(), <binder> or <invitees> cannot be null!");
        }
    }

    @Override
    public void deleteBinder2(UserBinder binder, final ResultCallback<Void> callback) {
        ApiRequest req;
        if (binder.isOrgPublicBoard()) {
            req = createOrgPublicBoardRequest(binder);
        } else {
            String reqId = UUID.randomUUID().toString();
            req = new ApiRequest("USER_CLEAR_USERBOARD_UNREAD_BADGE");
            req.setRequestId(reqId);
            req.setUserId(binder.getUserId());
            req.addParam("userboard_id", binder.getId());
        }
        Log.d("UserBindersInteractorImpl", "markBinderAsRead(), request={}", req);
        binderSdk.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError3(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Opens the timeline subscription once. The callback is registered under a new request id
     * before RETRIEVE_TIMELINE_V1 is sent with that same id. The first answer then goes to
     * handleTimelineResponse and later pushes go to handleBindersUpdate. activeBindersOnly adds
     * the except_meet flag. orgPublicBinders asks for org public boards and their
     * is_org_public_board property. While a subscription is open, another call sends nothing and
     * returns the cached binders, ignoring its own flags.
     */
    public void subscribe3(boolean activeBindersOnly, boolean orgPublicBinders, ResultCallback<Collection<UserBinder>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
        // The id is assigned before subscribing, so a second call made before the first answer
        // already takes the else branch.
        if (StringUtils.isEmpty(timelineSubscriptionId)) {
            timelineSubscriptionId = UUID.randomUUID().toString();
            binderSdk.subscribe(timelineSubscriptionId, new ApiClient.SubscribeCallback() {
                @Override
                public void onSubscribeResponse(ApiResponse resp, String requestId) {
                    handleTimelineResponse(resp, callback);
                }

                @Override
                public void onUpdate(ApiResponse resp, String requestId) {
                    handleBindersUpdate(resp);
                }
            });
            ApiRequest req = new ApiRequest("RETRIEVE_TIMELINE_V1");
            req.setRequestId(timelineSubscriptionId);
            req.setUserId(binderSdk.getUserId());
            req.setSubscribe(true);
            if (activeBindersOnly) {
                req.addFlag("except_meet");
            }
            if (orgPublicBinders) {
                req.addBoolParam("show_org_public_board", Boolean.TRUE);
            }
            // Asking for these properties is what lets handleTimelineResponse find is_meet and
            // last_feed_timestamp on each entry.
            List<String> properties = new ArrayList<>();
            properties.add("is_meet");
            properties.add("last_feed_timestamp");
            if (orgPublicBinders) {
                properties.add("is_org_public_board");
            }
            req.addParam("properties", properties);
            Log.d("UserBindersInteractorImpl", "subscribe(), request={}", req);
            binderSdk.sendSubscribe(req);
        } else {
            // Already subscribed -> returns the existing cached binders list.
            Log.w("UserBindersInteractorImpl", "subscribe(), it is already subscribed, please call unsubscribe() first!");
            if (callback != null) {
                callback.onSuccess(binders.values());
            }
        }
    }

    /**
     * Empties the cache even when no subscription is open. The listener is released only when a
     * subscription id was set.
     */
    public void unsubscribeBinders() {
        binders.clear();
        if (!StringUtils.isEmpty(timelineSubscriptionId)) {
            binderSdk.unsubscribe(timelineSubscriptionId);
            timelineSubscriptionId = null;
            binderListener = null;
        }
    }

    @Override
    public void setBinderExpiry(UserBinder binder, long expiry, final ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ACTION_ITEM");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(binderSdk.getUserId());
        req.addParam("item_id", binder.getId());
        req.addParam("enabled_time", expiry);

        Log.d("UserBindersInteractorImpl", "setEnabledTime(), request={}", req);
        binderSdk.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                Log.d("UserBindersInteractorImpl", "setEnabledTime(), response={}", resp);
                if (resp.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }

    /** A new temporary conversation of the user (a whiteboard's scratch board ...). */
    public void createTempBinder(ResultCallback<UserBinder> callback) {
        createBinder3("", false, true, callback);
    }

    /** Deletes every temporary conversation of the user; answers once all are gone. */
    public void deleteTempBinder(ResultCallback<Void> callback) {
        // Collects temporary boards from the properties the client holds. For each entry in the
        // user's boards list, its board_id is kept when that board has is_temp true. Entries
        // without a board id are skipped. deleteEach then removes the collected boards one at a
        // time.
        List<String> temp = new ArrayList<>();
        String me = binderSdk.getUserId();
        for (String entryId : binderSdk.getStringListProperty(me, "", "boards")) {
            String boardId = binderSdk.getStringProperty(me, entryId, "board_id");
            if (!TextUtils.isEmpty(boardId) && binderSdk.getBooleanProperty(boardId, "", "is_temp")) temp.add(boardId);
        }
        deleteEach(temp, 0, callback);
    }

    /**
     * Deletes boardIds[index] with removeMember and recurses on success, so the requests run one
     * after another. The first failure stops the chain and goes to the callback: earlier boards
     * stay deleted and later ones are not tried. For two boards, index 0 and then index 1 are
     * deleted, and index 2 reaches the size and answers onSuccess(null). An empty list answers at
     * once.
     */
    private void deleteEach(List<String> boardIds, int index, ResultCallback<Void> callback) {
        if (index >= boardIds.size()) {
            if (callback != null) callback.onSuccess(null);
            return;
        }
        removeMember(boardIds.get(index), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void unused) {
                deleteEach(boardIds, index + 1, callback);
            }

            @Override
            public void onError3(int code, String message) {
                if (callback != null) callback.onError3(code, message);
            }
        });
    }

    /**
     * Mirrors unsubscribeBinders for the temporary-binder state: the map is always emptied, and
     * the subscription and listener are released only when an id is set.
     */
    public void unsubscribeTempBinders() {
        tempBinders.clear();
        if (!StringUtils.isEmpty(tempSubscriptionId)) {
            binderSdk.unsubscribe(tempSubscriptionId);
            tempSubscriptionId = null;
            archivedListener = null;
        }
    }

    @Override
    public void addMembers(final List<String> binderIds, boolean readyToArchive, ResultCallback<List<String>> callback) {
        String requestId = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("ARCHIVE_BOARD");
        req.setRequestId(requestId);
        req.setUserId(binderSdk.getUserId());
        req.addParam("is_archive", readyToArchive);
        req.addParam("boards", binderIds);
        Log.d("UserBindersInteractorImpl", "markBindersAsArchived(), request={}", req);
        binderSdk.send(req, (resp, requestID) -> handleArchiveResponse(callback, binderIds, resp, requestID));
    }

    @Override
    public void removeMember(String binderId, final ResultCallback<Void> callback) {
        String requestId = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("DELETE_BOARD");
        req.setRequestId(requestId);
        req.addParam("object_id", binderId);
        Log.d("UserBindersInteractorImpl", "deleteBinder(), request={}", req);
        binderSdk.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                Log.d("UserBindersInteractorImpl", "deleteBinder(), response={}", resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void findBinder(String name, String teamId, final ResultCallback<UserBinder> callback) {
        Log.d("UserBindersInteractorImpl", "createBlankWorkflow: ");
        ApiRequest req = new ApiRequest("CREATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("name", name);
        req.addParam("type", 100);
        if (!TextUtils.isEmpty(teamId)) {
            req.addParam("description", teamId);
        }

        Log.d("UserBindersInteractorImpl", "createBlankWorkflow(), request={}", req);
        binderSdk.send(req, (resp, reqId) -> handleCreateWorkflowResponse(callback, resp, reqId));
    }

    @Override
    public void listItems(String binderId, String workflowId, boolean actionsOnly, boolean showAll, boolean isMobile, ResultCallback<List<Room>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
        ApiRequest req = new ApiRequest("READ_CONTENT_LIBRARY_BOARDS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(binderSdk.getUserId());
        if (!TextUtils.isEmpty(binderId)) {
            req.addParam("org_id", binderId);
        }
        if (!TextUtils.isEmpty(workflowId)) {
            req.addParam("parent_board_id", workflowId);
        } else {
            if (isMobile) {
                req.addParam("file", actionsOnly);
                req.addParam("action", showAll);
                req.addParam("include_default", Boolean.TRUE);
            }
        }
        Log.d("UserBindersInteractorImpl", "retrieveContentLibraryBinders(), request={}", req);
        binderSdk.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                Log.d("UserBindersInteractorImpl", "retrieveContentLibraryBinders(), resp={}", response);
                handleContentLibraryResponse(response, callback);
            }
        });
    }

    @Override
    public void archiveBinder(final UserBinder binder, final ResultCallback<Void> callback) {
        Log.d("UserBindersInteractorImpl", "acceptBinder()");
        sendRequest2(binder, "ACCEPT_BOARD", new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String requestId) {
                Log.d("UserBindersInteractorImpl", "acceptBinder(), response={}", resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (BoardUtils.shouldApplyDefaultNotification(binder)) {
                        updateBinder(binder, new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.d("UserBindersInteractorImpl", "applyDefaultNotificationSettings: success");
                                if (callback != null) {
                                    callback.onSuccess(null);
                                }
                            }

                            @Override
                            public void onError3(int errorCode, String errorMsg) {
                                Log.e("UserBindersInteractorImpl", "applyDefaultNotificationSettings: errorCode={}, message={}", errorCode, errorMsg);
                                if (callback != null) {
                                    callback.onSuccess(null);
                                }
                            }
                        });
                    } else {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                } else if (callback != null) {
                    callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void createBinder2(String meetId, String sequence, String requester, String meetUrl, boolean sendInvitationEmail, final ResultCallback<UserBinder> callback) {
        if (TextUtils.isEmpty(meetId)) {
            Log.w("UserBindersInteractorImpl", "queryMeet(), <meetId> cannot be empty!");
            return;
        }
        ApiRequest req = new ApiRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(requester);
        req.addParam("meet_key", meetId);
        if (!TextUtils.isEmpty(sequence)) {
            req.addParam("board_id", sequence);
        }

        if (!TextUtils.isEmpty(meetUrl)) {
            req.addParam("password", meetUrl);
        }
        req.addParam("fetch_latest", sendInvitationEmail);
        Log.d("UserBindersInteractorImpl", "queryMeet(), req={}", req);
        binderSdk.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String responseId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    UserBinder binder = null;
                    if (data != null) {
                        String binderId = data.getString("id");
                        binder = new UserBinder();
                        binder.setId(binderId);
                        binder.setIdentifier(requester);
                    }
                    if (callback != null) {
                        callback.onSuccess(binder);
                    }
                } else if (callback != null) {
                    callback.onError3(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void joinBinder(ChatSearchRequest invitees, boolean sendInvitationEmail, final ResultCallback<UserBinder> callback) {
        if (invitees == null) {
            throw new IllegalArgumentException("invitees must not be null");
        }
        ApiRequest request = new ApiRequest("CREATE_CONVERSATION");
        request.setRequestId(UUID.randomUUID().toString());

        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            request.addParam("emails", emails);
        }

        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            request.addParam("user_ids", userIds);
        }

        List<String> uniqueIds = invitees.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            request.addParam("unique_ids", uniqueIds);
        }

        Map<String, List<String>> crossOrgUniqueIdsMap = invitees.getCrossOrgUniqueIds();
        if (crossOrgUniqueIdsMap != null && !crossOrgUniqueIdsMap.isEmpty()) {
            List values = new ArrayList();
            for (String orgId : crossOrgUniqueIdsMap.keySet()) {
                Map obj = new HashMap();
                obj.put("org_id", orgId);
                obj.put("unique_ids", crossOrgUniqueIdsMap.get(orgId));
                values.add(obj);
            }
            request.addParam("cross_org_unique_ids", values);
        }

        request.addBoolParam("invite_directly", sendInvitationEmail);
        request.addBoolParam("supress_invite_feed", Boolean.TRUE);

        Log.d("UserBindersInteractorImpl", "startConversation(), request={}", request);
        binderSdk.send(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                handleCreateBinderResponse(resp, false, callback);
            }
        });
    }

    /**
     * A new service request in the channel (its id ends in the channel's sequence number): the
     * same request as scheduleMeeting, the channel given by its id.
     */
    public void sendServiceRequest(String title, String details, String channelId, boolean isACD, boolean isSR, String binderId, String templateBoardId, Map<String, String> variables, final ResultCallback<UserBinder> callback) {
        // The Contact only turns the channel id into the long that scheduleMeeting sends as
        // routing_channel.
        Contact channel = new Contact();
        channel.setItemId(channelId);
        scheduleMeeting(title, details, channel.getSequence(), isACD, isSR, binderId, templateBoardId, variables, callback);
    }

    @Override
    public void scheduleMeeting(String name, String description, long enabledAt, boolean isACD, boolean isSR, String binderId, String templateBoardId, Map<String, String> variables, final ResultCallback<UserBinder> callback) {
        ApiRequest req = new ApiRequest("ACD_SR_CREATE_REQUEST");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("name", name == null ? "" : name);
        req.addParam("description", description == null ? "" : description);
        req.addParam("routing_channel", enabledAt);
        req.addParam("is_acd", isACD);
        req.addParam("is_sr", isSR);

        if (!TextUtils.isEmpty(binderId)) {
            req.addParam("board_id", binderId);
        }
        if (!TextUtils.isEmpty(templateBoardId)) {
            req.addParam("template_board_id", templateBoardId);
            req.addParam("no_owner", Boolean.TRUE);
            if (variables != null && !variables.isEmpty()) {
                // Each entry becomes one object, e.g. {region: east} gives [{variable_name:
                // region, variable_value: east}]. If a JSONException is thrown, it is logged and
                // the entries added before it are still sent.
                JSONArray array = new JSONArray();
                try {
                    for (Map.Entry<String, String> entry : variables.entrySet()) {
                        JSONObject ov = new JSONObject();
                        ov.put("variable_name", entry.getKey());
                        ov.put("variable_value", entry.getValue());
                        array.put(ov);
                    }
                } catch (JSONException e) {
                    Log.w("UserBindersInteractorImpl", "createACDSRBinder: {}", e.getMessage());
                }
                req.addParam("variables", array);
            }
        }
        Log.d("UserBindersInteractorImpl", "createACDSRBinder(), request={}", req);
        binderSdk.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                Log.d("UserBindersInteractorImpl", "createACDSRBinder(), response={}", resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = resp.getData();
                    String binderId = data.getString("id");
                    UserBinder binder = binders.get(binderId);
                    if (binder == null) {
                        binder = new UserBinder();
                        binder.setId(binderId);
                        binder.setIdentifier(binderSdk.getUserId());
                    }

                    if (callback != null) {
                        callback.onSuccess(binder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void setBinderPermission(UserBinder binder, int level, final ResultCallback<Void> callback) {
        if (binder == null) {
            if (callback != null) {
                callback.onError3(404, "no user board.");
            }
            return;
        }
        ApiRequest req = new ApiRequest("UPDATE_NOTIFICATION_LEVEL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(binderSdk.getUserId());
        req.setObjectId(binder.getId());
        req.addParam("push_notification_level", level);
        Log.d("UserBindersInteractorImpl", "setNotificationLevel: req={}", req);
        binderSdk.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String requestId) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void setBinderPublic(UserBinder binder, boolean activate, ResultCallback<Void> callback) {
        Log.d("UserBindersInteractorImpl", "activateBinder: ");
        ApiRequest req = new ApiRequest("SET_BOARD_ACTIVE_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(binderSdk.getUserId());
        req.addParam("board_id", binder.getBoardId());
        req.addParam("is_active", activate);
        Log.d("UserBindersInteractorImpl", "activateBinder, req={}", req);
        binderSdk.send(req, (resp, reqId) -> handleActivateResponse(callback, resp, reqId));
    }

    @Override
    public void listBinderItems(ChatSearchRequest invitees, final ResultCallback<List<UserBinder>> callback) {
        if (invitees == null) {
            Log.w("UserBindersInteractorImpl", "retrieveConversations(), <inviteesVO> cannot be null!!");
            return;
        }
        ApiRequest request = new ApiRequest("GET_CONVERSATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setUserId(binderSdk.getUserId());
        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            request.addParam("emails", emails);
        }

        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            request.addParam("user_ids", userIds);
        }

        List<String> uniqueIds = invitees.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            request.addParam("unique_ids", uniqueIds);
        }

        Map<String, List<String>> crossOrgUniqueIdsMap = invitees.getCrossOrgUniqueIds();
        if (crossOrgUniqueIdsMap != null && !crossOrgUniqueIdsMap.isEmpty()) {
            List values = new ArrayList();
            for (String orgId : crossOrgUniqueIdsMap.keySet()) {
                Map obj = new HashMap();
                obj.put("org_id", orgId);
                obj.put("unique_ids", crossOrgUniqueIdsMap.get(orgId));
                values.add(obj);
            }
            request.addParam("cross_org_unique_ids", values);
        }
        Log.d("UserBindersInteractorImpl", "retrieveConversations(), req={}", request);
        binderSdk.send(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String requestId) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    // This local list shadows the binders field, so the cache is not touched here.
                    List<UserBinder> binders = new ArrayList<>();
                    ResponseData respData = resp.getData();
                    if (respData != null) {
                        List<ResponseData> boards = respData.getList("boards");
                        if (boards != null) {
                            for (ResponseData data : boards) {
                                String id = data.getString("id");
                                UserBinder userBinder = new UserBinder();
                                userBinder.setId(id);
                                userBinder.setIdentifier(binderSdk.getUserId());
                                binders.add(userBinder);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(binders);
                    }
                } else if (callback != null) {
                    callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void updateProfile(String meetId, String sequence, String meetUrl, final ResultCallback<UserBinder> callback) {
        if (TextUtils.isEmpty(meetId)) {
            Log.w("UserBindersInteractorImpl", "queryMeet(), <meetId> cannot be empty!");
            return;
        }
        ApiRequest req = new ApiRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(binderSdk.getUserId());
        req.addParam("meet_key", meetId);
        if (!TextUtils.isEmpty(sequence)) {
            req.addParam("board_id", sequence);
        }

        if (!TextUtils.isEmpty(meetUrl)) {
            req.addParam("password", meetUrl);
        }
        Log.d("UserBindersInteractorImpl", "queryMeet(), req={}", req);
        binderSdk.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    UserBinder binder = null;
                    if (data != null) {
                        String binderId = data.getString("id");
                        binder = new UserBinder();
                        binder.setId(binderId);
                        binder.setIdentifier(binderSdk.getUserId());
                    }
                    if (callback != null) {
                        callback.onSuccess(binder);
                    }
                } else if (callback != null) {
                    callback.onError3(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void leaveBinder(UserBinder binder, final ResultCallback<Void> callback) {
        String requestId = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("DELETE_BOARD");
        req.setRequestId(requestId);
        req.addParam("object_id", binder.getBoardId());
        Log.d("UserBindersInteractorImpl", "deleteBinder(), request={}", req);
        binderSdk.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                Log.d("UserBindersInteractorImpl", "deleteBinder(), response={}", resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void listContacts(boolean activeBindersOnly, ResultCallback<Collection<UserBinder>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        ApiRequest req = new ApiRequest("RETRIEVE_TIMELINE_V1");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(binderSdk.getUserId());
        if (activeBindersOnly) {
            req.addFlag("except_meet");
        }
        Log.d("UserBindersInteractorImpl", "retrieveBinders(), request={}", req);
        binderSdk.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                handleTimelineResponse(resp, callback);
            }
        });
    }

    @Override
    public void getBinderByName(String boardId, ResultCallback<UserBinder> callback) {
        BoardUtils.fetchBinder(boardId, null, callback);
    }

    @Override
    public void listActiveBinders(boolean activeBindersOnly, ResultCallback<Collection<UserBinder>> callback) {
        subscribe3(activeBindersOnly, false, callback);
    }

    @Override
    public void getCurrentBinder(ResultCallback<UserBinder> callback) {
        createBinder3("", false, true, callback);
    }

    @Override
    public void setBinderListener(BoardService.ListListener listener) {
        binderListener = listener;
    }

    @Override
    public void getBinderInfo(String binderId, ResultCallback<UserBinder> callback) {
        updateProfile(binderId, "", null, callback);
    }

    @Override
    public void inviteUser(String meetId, String sequence, String meetUrl, final ResultCallback<UserBinder> callback) {
        // The sequence argument fills the requester slot. It therefore becomes the request's user
        // id and the result's identifier; no board_id is sent and fetch_latest is false.
        createBinder2(meetId, null, sequence, meetUrl, false, callback);
    }

    @Override
    public void getUser(String binderName, ResultCallback<UserBinder> callback) {
        createBinder3(binderName, false, false, callback);
    }

    // ---- board-level operations of BoardService, on the board this interactor is bound to ----

    /** The board bound by attachListener, updateBoard, followBoard or the last created board. */
    private String boardId;
    /**
     * Set by attachListener. It hears of feed and to-do changes from the board subscription and of
     * refreshes from refreshBoards.
     */
    private BoardService.BoardListener boardListener;
    /**
     * When set, createBoard posts its first message only if this filter accepts it. clear resets
     * it.
     */
    private Filter2<TextMessagePayload> messageFilter;

    /**
     * Shared mapping from response to callback for the board methods. A null callback drops the
     * response.
     */
    private static void answer(ApiResponse resp, ResultCallback<Void> callback) {
        if (callback == null) return;
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /** Sends a request about a board with the given values; the answer goes to the callback. */
    private ApiResponse boardRequest(String type, String board, Map<String, Object> params, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest(type);
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(board);
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) req.addParam(e.getKey(), e.getValue());
        }
        ApiResponse resp = binderSdk.send(req, null);
        answer(resp, callback);
        return resp;
    }

    /**
     * Pairs alternating keys and values, e.g. values("name", "A", "is_hidden", true) gives
     * {name=A, is_hidden=true}. With an odd count the last key is dropped, and a non-String key
     * throws ClassCastException.
     */
    private static Map<String, Object> values(Object... keyValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    /**
     * A null list gives an empty id list, so the request still carries user_ids.
     */
    private static List<String> memberIds(List<Item> items) {
        List<String> ids = new ArrayList<>();
        if (items != null) {
            for (Item item : items) ids.add(item.getId());
        }
        return ids;
    }

    /** The host's provider of custom content for what is added to boards (null: none). */
    @Override
    public void setListener(ConnectionListener connectionListener) {
    }

    @Override
    public void setObserver(Filter2<TextMessagePayload> observer) {
        messageFilter = observer;
    }

    /** The signed-in user's boards. */
    @Override
    public void listBoards(ResultCallback<List<Binder2>> callback) {
        ApiRequest req = new ApiRequest("RETRIEVE_TIMELINE_V1");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(binderSdk.getUserId());
        binderSdk.send(req, (resp, id) -> {
            // A caller that only refreshes the list passes no callback.
            if (callback == null) {
                return;
            }
            if (!resp.isSuccess()) {
                callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                return;
            }
            List<Binder2> boards = new ArrayList<>();
            for (ResponseData d : resp.getData().getList("boards")) {
                boards.add(new Binder2(binderSdk.getUserId(), d.getString("id")));
            }
            callback.onSuccess(boards);
        });
    }

    @Override
    public void setReadOnly(boolean readOnly, ResultCallback<Void> callback) {
        // Acts on the bound boardId, which stays null until createBoard, updateBoard, followBoard
        // or attachListener sets it.
        boardRequest("UPDATE_BOARD", boardId, values("is_read_only", readOnly), callback);
    }

    @Override
    public void setPermissions(User user, boolean canInvite, boolean canPost, boolean canAddFile, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_BOARD_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(boardId);
        req.setItemId(user.getUserId());
        req.addParam("can_invite", canInvite);
        req.addParam("can_post", canPost);
        req.addParam("can_add_file", canAddFile);
        answer(binderSdk.send(req, null), callback);
    }

    @Override
    public void deleteBoard(long boardNumber, ResultCallback<Void> callback) {
        boardRequest("DELETE_BOARD", String.valueOf(boardNumber), values("object_id", String.valueOf(boardNumber)), callback);
    }

    @Override
    public void setArchived(long boardNumber, boolean archived, ResultCallback<Void> callback) {
        List<String> boards = new ArrayList<>();
        boards.add(String.valueOf(boardNumber));
        boardRequest("ARCHIVE_BOARD", null, values("boards", boards, "is_archive", archived), callback);
    }

    /** Creates a conversation with the invitees; the callback gets its first comment's board. */
    @Override
    public void createBoard(String name, String contact, List<String> invitees, String description, long attachmentId,
                            AccessLevel level, TextMessagePayload sendMessages,
                            ResultCallback<Comment> callback) {
        ApiRequest req = new ApiRequest("CREATE_CONVERSATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("name", name);
        req.addParam("description", description);
        req.addParam("emails", invitees);
        if (!TextUtils.isEmpty(contact)) {
            List<String> ids = new ArrayList<>();
            ids.add(contact);
            req.addParam("user_ids", ids);
        }
        // A failed create reports the error and posts nothing. The callback must be non-null,
        // because it is called without a check.
        ApiResponse resp = binderSdk.send(req, null);
        if (!resp.isSuccess()) {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            return;
        }
        // The new board becomes the bound board, so the board-level calls after this act on it.
        boardId = resp.getData().getString("board_id");
        // The message is posted only when non-empty and accepted by messageFilter, or when no
        // filter is set. Its response is not checked, and the callback gets onSuccess either way.
        if (sendMessages != null && !TextUtils.isEmpty(sendMessages.getContent())
                && (messageFilter == null || messageFilter.accept(sendMessages))) {
            ApiRequest post = new ApiRequest("CREATE_COMMENT");
            post.setRequestId(UUID.randomUUID().toString());
            post.setBinderId(boardId);
            post.addParam("text", sendMessages.getContent());
            binderSdk.send(post, null);
        }
        Comment board = new Comment();
        board.setBinderId(boardId);
        callback.onSuccess(board);
    }

    @Override
    public void setMute(String contact, boolean isMuted, boolean isTeam, ResultCallback<Void> callback) {
        // Muted sends ApiClient.NOTIFICATIONS_OFF as level and unmuted sends 0, on the bound
        // board.
        boardRequest("UPDATE_NOTIFICATION_LEVEL", boardId, values("level", isMuted ? ApiClient.NOTIFICATIONS_OFF : 0), callback);
    }

    @Override
    public void setNotification(long boardNumber, boolean isTeam, boolean isAll, ResultCallback<Void> callback) {
        // isAll sends level 0 and otherwise 10, on the board given by number.
        boardRequest("UPDATE_NOTIFICATION_LEVEL", String.valueOf(boardNumber), values("level", isAll ? 0 : 10), callback);
    }

    @Override
    public void setVisibility(boolean visibility, boolean isMuted, ResultCallback<Void> callback) {
        // is_hidden is the inverse: visibility true sends is_hidden false.
        boardRequest("UPDATE_BOARD", boardId, values("is_hidden", !visibility), callback);
    }

    @Override
    public void updateBoard(Comment board, String newName, String newDescription, List<String> invitees,
                            AccessLevel level, TextMessagePayload postMessages,
                            ResultCallback<Void> callback) {
        boardId = board.getBinderId();
        Map<String, Object> v = new HashMap<>();
        if (newName != null) v.put("name", newName);
        if (newDescription != null) v.put("description", newDescription);
        ApiResponse resp = boardRequest("UPDATE_BOARD", boardId, v, null);
        if (resp.isSuccess() && invitees != null && !invitees.isEmpty()) {
            resp = boardRequest("BOARD_INVITE", boardId, values("emails", invitees), null);
        }
        answer(resp, callback);
    }

    @Override
    public void followBoard(Comment comment, ResultCallback<Void> callback) {
        boardId = comment.getBinderId();
        ApiRequest req = new ApiRequest("ACCEPT_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("id", boardId);
        answer(binderSdk.send(req, null), callback);
    }

    @Override
    public void addMemberItems(List<Item> items, boolean sendInvitation, ResultCallback<Void> callback) {
        // email_off is the inverse of sendInvitation, so sendInvitation true sends email_off
        // false.
        boardRequest("BOARD_INVITE", boardId, values("user_ids", memberIds(items), "email_off", !sendInvitation), callback);
    }

    @Override
    public void updateMember(Binder2 member, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_BOARD_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(boardId);
        req.setItemId(member.getId());
        req.addParam("updated_time", System.currentTimeMillis());
        answer(binderSdk.send(req, null), callback);
    }

    @Override
    public void removeMembers(List<Item> items, ResultCallback<Void> callback) {
        // Sends BOARD_EXPEL_USER on the bound board with the item ids as user_ids. An empty or
        // null list still sends an empty user_ids list.
        boardRequest("BOARD_EXPEL_USER", boardId, values("user_ids", memberIds(items)), callback);
    }

    @Override
    public void setTitle(String newName, ResultCallback<Void> callback) {
        boardRequest("UPDATE_BOARD", boardId, values("name", newName), callback);
    }

    /** Finds the room's to-do whose name contains the key. */
    @Override
    public void searchBoards(Room room, String key, boolean searchAllGroups, ResultCallback<Task> callback) {
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(room.getBinderId());
        req.addParam("property", "todos");
        ApiResponse resp = binderSdk.send(req, null);
        if (!resp.isSuccess()) {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            return;
        }
        for (ResponseData d : resp.getData().getList("todos")) {
            if (key == null || d.getString("name").toLowerCase().contains(key.toLowerCase())) {
                Task task = new Task();
                task.setBinderId(room.getBinderId());
                task.setItemId(d.getString("id"));
                callback.onSuccess(task);
                return;
            }
        }
        callback.onError3(ApiResponse.ERROR_NOT_FOUND, "no match for " + key);
    }

    /** Creates a to-do on the bound board for the invited role. */
    @Override
    public void inviteMember(BoardRole role, ResultCallback<Task> callback) {
        // Creates a to-do named after the role on the bound board. It answers with a Task holding
        // the new id, and the callback must be non-null.
        ApiRequest req = new ApiRequest("CREATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setTargetId(boardId);
        req.addParam("name", role.getName());
        ApiResponse resp = binderSdk.send(req, null);
        if (!resp.isSuccess()) {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            return;
        }
        Task task = new Task();
        task.setBinderId(boardId);
        task.setItemId(resp.getData().getString("id"));
        callback.onSuccess(task);
    }

    /** Copies the attached to-do (name, note, due date) into the target's board as a new to-do. */
    @Override
    public void inviteMember(UserBinder target, ResultCallback<Task> callback) {
        // Needs a task bound by attachListener. Without one, or without a target, it answers 400
        // and sends nothing.
        if (attachedTask == null || target == null) {
            callback.onError3(400, "no to-do to copy");
            return;
        }
        String targetBoardId = target.getBinderId();
        ApiRequest req = new ApiRequest("CREATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setTargetId(targetBoardId);
        req.addParam("name", attachedTask.getName());
        req.addParam("note", attachedTask.getNote());
        // A due date of zero or less is left out of the copy.
        if (attachedTask.getDueDate() > 0) req.addParam("due_date", attachedTask.getDueDate());
        ApiResponse resp = binderSdk.send(req, null);
        if (!resp.isSuccess()) {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            return;
        }
        Task task = new Task();
        task.setBinderId(targetBoardId);
        task.setItemId(resp.getData().getString("id"));
        callback.onSuccess(task);
    }

    /**
     * Set by attachListener. isOfAttachedTask filters feeds against it, and
     * inviteMember(UserBinder) copies it.
     */
    private Task attachedTask;
    /**
     * Id of the single open board subscription. attachListener replaces it and clear releases it.
     */
    private String boardSubscriptionId;

    /** Binds this interactor to the task's board and tells the listener of its activities. */
    @Override
    public void attachListener(Task roomInfo, BoardService.BoardListener listener) {
        boardId = roomInfo.getBinderId();
        attachedTask = roomInfo;
        boardListener = listener;
        // Only one board subscription is kept: the previous one is released before the new id is
        // made.
        if (boardSubscriptionId != null) binderSdk.unsubscribe(boardSubscriptionId);
        final String subscriptionId = UUID.randomUUID().toString();
        boardSubscriptionId = subscriptionId;
        // The callback is registered before SUBSCRIBE_BOARD goes out under the same id, so updates
        // for that id have a handler. Only onUpdate is overridden here.
        binderSdk.subscribe(subscriptionId, new ApiClient.SubscribeCallback() {
            @Override
            public void onUpdate(ApiResponse resp, String requestId) {
                // boardListener and boardId are read when each update arrives, so a later
                // attachListener or clear changes where updates go. After clear the listener is
                // null and updates are dropped.
                if (boardListener == null || !resp.isSuccess()) return;
                List<FeedActivity> added = new ArrayList<>();
                for (ResponseData d : resp.getData().getList("feeds")) {
                    FeedActivity feed = new FeedActivity(boardId, d.getString("id"));
                    // Only added feeds of the attached task are reported, all in one
                    // onActivitiesAdded call per push.
                    if ("ADD".equals(d.getString("operation")) && isOfAttachedTask(feed)) {
                        added.add(feed);
                    }
                }
                if (!added.isEmpty()) {
                    boardListener.onActivitiesAdded(added);
                }
                // the to-do itself: deleted (onBoardUpdated) or changed (onBoardClosed), as its listeners take them
                for (ResponseData d : resp.getData().getList("todos")) {
                    if (!d.getString("id").equals(attachedTask.getItemId())) continue;
                    if ("DELETE".equals(d.getString("operation"))) boardListener.onBoardUpdated();
                    else boardListener.onBoardClosed();
                }
            }
        });
        ApiRequest req = new ApiRequest("SUBSCRIBE_BOARD");
        req.setRequestId(subscriptionId);
        req.setBinderId(boardId);
        binderSdk.subscribe(req);
    }

    /** A to-do's details list its own messages and events, not the whole conversation's. */
    private boolean isOfAttachedTask(Feed feed) {
        // With no attached task every feed passes. Otherwise the feed needs a to-do whose id
        // equals the attached task's; && binds tighter than ||, so a feed without a to-do fails.
        return attachedTask == null || feed.getTodo() != null && attachedTask.getItemId().equals(feed.getTodo().getId());
    }

    @Override
    public void listActivities(ResultCallback<List<Feed>> callback) {
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(boardId);
        req.addParam("property", "feeds");
        binderSdk.send(req, (resp, id) -> {
            if (!resp.isSuccess()) {
                callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                return;
            }
            List<Feed> feeds = new ArrayList<>();
            for (ResponseData d : resp.getData().getList("feeds")) {
                Feed feed = Feed.create(d.getString("id"), boardId);
                if (isOfAttachedTask(feed)) feeds.add(feed);
            }
            callback.onSuccess(feeds);
        });
    }

    @Override
    public void refreshBoards(ResultCallback<Void> callback) {
        // Only the outcome of listBoards matters here; the boards themselves are discarded before
        // onBoardRefreshed is sent.
        listBoards(new ResultCallback<List<Binder2>>() {
            @Override
            public void onSuccess(List<Binder2> boards) {
                if (boardListener != null) boardListener.onBoardRefreshed();
                if (callback != null) callback.onSuccess(null);
            }

            @Override
            public void onError3(int code, String message) {
                if (callback != null) callback.onError3(code, message);
            }
        });
    }

    @Override
    public void clear() {
        if (boardSubscriptionId != null) {
            binderSdk.unsubscribe(boardSubscriptionId);
            boardSubscriptionId = null;
        }
        boardId = null;
        boardListener = null;
        messageFilter = null;
        binders.clear();
    }

    // ---- BinderApi ----

    @Override
    public void setListener(BinderApi.ListListener listener) {
        // Uses the same field as setBinderListener, so both setters replace one listener.
        setBinderListener(listener);
    }

    @Override
    public void queryBinder(String boardId, ResultCallback<UserBinder> callback) {
        // Same lookup as fetchBinder.
        BoardUtils.fetchBinder(boardId, binderSdk, callback);
    }

    @Override
    public void fetchBinder(String boardId, ResultCallback<UserBinder> callback) {
        BoardUtils.fetchBinder(boardId, binderSdk, callback);
    }

    @Override
    public void queryMeet(String sessionKey, String boardId, String password, ResultCallback<UserBinder> callback) {
        // Looks up by boardId when it is given, otherwise by sessionKey.
        BoardUtils.fetchBinder(TextUtils.isEmpty(boardId) ? sessionKey : boardId, binderSdk, callback);
    }

    @Override
    public void fetchCurrentBinder(ResultCallback<UserBinder> callback) {
        // Creates a temporary board through getCurrentBinder rather than reading an existing one.
        getCurrentBinder(callback);
    }

    @Override
    public void deleteBinder(String boardId, ResultCallback<Void> callback) {
        // The board id serves as both binder id and object_id, as in deleteBoard.
        boardRequest("DELETE_BOARD", boardId, values("object_id", boardId), callback);
    }

    @Override
    public void updateNotificationLevel(UserBinder binder, int level, ResultCallback<Void> callback) {
        // Same request as setBinderPermission, including its 404 answer for a null binder.
        setBinderPermission(binder, level, callback);
    }

    /** Creates a temporary conversation to hold a new action's files until it is committed. */
    public void createTempConversation(ResultCallback<UserBinder> callback) {
        // Sends CREATE_TEMP_BOARD through listBinders.
        listBinders(callback);
    }

    /** The user's entry of the board (boardId, else binderId); the password is for a meet's board. */
    public void loadBinder(String binderId, String boardId, String password, ResultCallback<UserBinder> callback) {
        BoardUtils.fetchBinder(TextUtils.isEmpty(boardId) ? binderId : boardId, binderSdk, callback);
    }
}
