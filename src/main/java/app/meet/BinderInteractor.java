/*
 * Drives one board, held in the Room field binder, through an ApiClient: each call builds an
 * ApiRequest with a fresh UUID request id, sends it, and turns the response status into onSuccess
 * or onError3 on a ResultCallback. Live lists come from subscriptions that pair
 * requestClient.listen with requestClient.subscribe under one stored request id; a snapshot fills
 * an id-keyed map and later updates apply ADD, UPDATE and DELETE entries to it before telling the
 * listener field for that list. bindBinderById sets the board id that the board-scoped calls read,
 * and disconnect drops the subscriptions and the sync state.
 */
package app.meet;

import android.text.TextUtils;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import com.belrazo.binder.model.entity.BaseObject;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.util.Log;

import app.api.ApiClient;
import app.api.ApiClient.ResponseCallback;
import app.api.ApiClient.SubscribeCallback;
import app.pdfform.MeetItem;
import app.util.CollectionUtils;
import app.factory.TodoFactory;
import app.core.BoardState;
import app.core.ClientFactory;
import status.WaitingStatus;
import app.event.BoardEvent;
import app.flow2.BoardPrivileges;
import app.flow2.ChatSearchRequest;
import app.core.BinderCollectionListener;
import app.model.Attachment;
import app.model.Attachment2;
import app.model.Binder2;
import app.model.BinderFile;
import app.model.BinderFlow;
import app.model.BinderMember;
import app.model.BinderTodo;
import app.model.BinderUpdate;
import app.model.BinderUser;
import app.model.Document2;
import app.model.Feed;
import app.model.Flow;
import app.model.Item;
import app.model.KeyValue;
import app.model.Page;
import app.model.Room;
import app.model.SessionParticipant;
import app.model.ShareLink;
import app.model.SigningRequest;
import app.model.Transaction;
import app.model.UserBinder;
import app.model.Workflow;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import core.RequestingUsersListener;
import data.InviteRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import model.BinderTag;
import model.GroupUser;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import static app.protocol.ApiResponse.ResponseStatus.ERROR;
import static app.protocol.ApiResponse.ResponseStatus.SUCCESS;
import static app.util.StringUtils.isEmpty;
import static app.util.StringUtils.isNotEmpty;

/**
 * Implements RemoteApi for a single Room whose id almost every request carries; the public helpers
 * near the end adapt ApiCallback users onto the same ResultCallback-based methods through
 * toResult.
 */
public class BinderInteractor implements RemoteApi {

    /**
     * Shared by every instance: subscribeBoard adds one for each SUBSCRIBE_BOARD it sends,
     * including a repeat send under an id that is already subscribed, and unsubscribeBoard takes
     * one off; the value is only written to the log.
     */
    private static int subscribeCount;

    /**
     * The board this interactor works on; the constructors never leave it null, and bindBinderById
     * overwrites its id before subscribing, so requests sent before that carry whatever id the
     * Room had.
     */
    private Room binder;

    /**
     * Null until the first board subscription response, then READY, UPTODATE, MEET_UPTODATE or
     * NONE as onSubscribeResponse2 sets it; disconnect puts it back to null, so the next UPTODATE
     * is treated as a first sync again.
     */
    private BoardState boardState;

    /**
     * The SyncListener set by registerListeners; it hears board state changes, board events from
     * handleBoardEvents and member list changes from handleMembersUpdate2, and disconnect clears
     * it.
     */
    private RemoteApi.SyncListener callback;

    /**
     * Receives team changes from handleTeamsUpdate3; removeListener, addUserListener and
     * setUserGroupListener all simply replace it, and disconnect leaves it in place.
     */
    private RemoteApi.UserListener teamsCallback;
    /**
     * Receives tag changes from handleTagsUpdate; registerListeners replaces it together with
     * callback, so addListener, which passes null here, also removes it.
     */
    private RemoteApi.TeamListener tagsCallback;
    /**
     * Receives waiting-user changes from handleWaitingUsersUpdate2; set by
     * setSessionListener(PageListener) and cleared by disconnect.
     */
    private RemoteApi.PageListener waitingUsersCallback;
    /**
     * An ArraySet, so adding the same listener twice keeps one copy; subscribeUsers uses the
     * return of add to give the initial list only to a listener that was not already in the set,
     * and the set is not emptied on unsubscribe or disconnect.
     */
    private final ArraySet<BinderCollectionListener<BinderMember>> requestingUsersListeners = new ArraySet<>();

    /**
     * Receives transaction changes from handleTransactionsUpdate; set through setItemsListener and
     * kept across disconnect.
     */
    private RemoteApi.ItemsListener transactionsCallback;

    /**
     * Told of workflow ADD, DELETE and UPDATE entries by handleWorkflowUpdate as onStart, onClose
     * and onWarning; setBoardListener, setWorkflowListener and setSessionListener(SessionListener)
     * replace it.
     */
    private RemoteApi.SessionListener workflowCallback;

    /**
     * Tag cache keyed by tag id; a tags snapshot adds to it without clearing, so only DELETE
     * updates ever take entries out.
     */
    private Map<String, KeyValue> tagsById = new HashMap<>();
    /**
     * Team cache keyed by team id; handleTeamsResponse2 clears and rebuilds it on each snapshot or
     * one-shot retrieval, and team updates keep it current in between.
     */
    private Map<String, BinderMember> teamsById;
    /**
     * Transaction cache keyed by id; snapshots add or replace entries without clearing, so an id
     * missing from a later snapshot stays until a DELETE update removes it.
     */
    private Map<String, Transaction> transactionsById;
    /**
     * Member cache keyed by user id, shared by the members subscription, the one-shot member
     * retrievals and the typing and enter-board events; every successful handleMembersResponse2
     * clears and refills it.
     */
    private Map<String, BinderMember> membersById;
    /**
     * Waiting-room participants keyed by id; a snapshot keeps existing objects and only adds new
     * ids, so listeners holding a SessionParticipant see the same instance across snapshots.
     */
    private Map<String, SessionParticipant> waitingUsersById;

    /**
     * The single client every request and subscription of this instance goes through; created once
     * per instance in the constructor.
     */
    private ApiClient requestClient;

    /**
     * Non-empty exactly while the board subscription listener is registered; subscribeBoard
     * registers a listener only when it is empty, and unsubscribeBoard sends UNSUBSCRIBE_BOARD and
     * nulls it.
     */
    private String boardSubscribeId;
    /**
     * Each of these ids names one live list subscription; the fetch method that starts a
     * subscription first calls the matching unsubscribe method, so a second call replaces the old
     * listener instead of stacking a second one under a different id.
     */
    private String membersRequestId;
    private String teamsRequestId;
    private String tagsRequestId;
    private String transactionsRequestId;
    private String workflowRequestId;
    private String waitingUsersRequestId;
    private String requestingUsersRequestId;

    /**
     * Starts with an empty Room; bindBinderById or load gives it a board id later.
     */
    public BinderInteractor() {
        this(new Room());
    }

    /**
     * A null room is replaced by an empty one so the many binder.getBinderId() calls below can
     * read it without a check.
     */
    public BinderInteractor(Room binder) {
        this.requestClient = ClientFactory.create();
        this.binder = binder;
        if (this.binder == null) {
            this.binder = new Room();
        }
        this.membersById = new HashMap<>();
        this.teamsById = new HashMap<>();
        this.waitingUsersById = new HashMap<>();
        this.transactionsById = new HashMap<>();
    }

    /**
     * Static result mapper for UPDATE_WAITING_USER: SUCCESS gives onSuccess(null), any other
     * status gives onError3 with the server's code and message; with a null callback the result is
     * dropped.
     */
    private static void receiveWaitingUserStatusResult(final ResultCallback<Void> resultCallback, ApiResponse resp, String tid) {
        if (resp.getStatus() == SUCCESS) {
            if(resultCallback != null) {
                resultCallback.onSuccess(null);
            }
        } else {
            if(resultCallback != null) {
                resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Turns the "tags" list of a response into KeyValue objects carrying only id and the given
     * binder id; a response without data or without the list yields an empty immutable list, which
     * appendTags can still addAll from.
     */
    private static Collection<KeyValue> parseTags(ApiResponse resp, String binderId) {
        ResponseData data = resp.getData();
        if (data == null) {
            return Collections.emptyList();
        }

        List<ResponseData> tags = data.getList("tags");
        if (tags == null) {
            return Collections.emptyList();
        }

        Collection<KeyValue> values = new ArrayList<>(tags.size());
        for (ResponseData tag : tags) {
            KeyValue value = new KeyValue();
            String id = tag.getString("id");
            value.setId(id);
            value.setBinderId(binderId);
            values.add(value);
        }

        return values;
    }

    /**
     * Same success and error mapping as for waiting users but via resp.isSuccess(); a null
     * callback returns after logging, so the response is only seen in the log.
     */
    private static void receiveRequestingUserStatusResult(final ResultCallback<Void> resultCallback, ApiResponse resp, String tid) {
        Log.d("BinderInteractor", "updateRequestingUserStatus(), resp={}", resp);

        if(resultCallback == null) {
            return;
        }

        if(resp.isSuccess()) {
            resultCallback.onSuccess(null);
        } else {
            resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Result mapper for UPDATE_BOARD_VIEW_TOKEN: an error reaches onError3 and returns early, so
     * onSuccess(null) runs only for a successful response.
     */
    private static void receiveViewTokenUpdateResult(final ResultCallback<Void> resultCallback, ApiResponse resp, String tid) {
        Log.d("BinderInteractor", "updateViewToken(), resp={}", resp);

        if (resultCallback == null) {
            return;
        }

        if(!resp.isSuccess()) {
            resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            return;
        }

        resultCallback.onSuccess(null);
    }

    /**
     * Handles both the snapshot and every update of the board subscription, so resultCallback can
     * be called more than once: each response whose state is BOARD_STATE_UPTODATE or
     * MEET_STATE_UPTODATE calls onSuccess again with the new state.
     */
    private void onSubscribeResponse2(ApiResponse resp, ResultCallback<BoardState> resultCallback) {
        ApiResponse.ResponseStatus status = resp.getStatus();
        Log.i("BinderInteractor", "onSubscribeResponse(), code={}", status);

        ResponseData data = resp.getData();
        // Any status other than ERROR takes this branch, not only SUCCESS; a non-error response
        // without data changes nothing and handles no events.
        if (status != ERROR) {
            if (data != null) {
                final String state = data.getString("state");

                // READY only tells the SyncListener onStateChanged(false); resultCallback is not
                // called here, so a caller waits for an UPTODATE or MEET_UPTODATE response (or an
                // error) before hearing anything.
                if("BOARD_STATE_READY".equals(state)) {
                    boardState = BoardState.READY;

                    if(callback != null) {
                        callback.onStateChanged(false);
                    }

                } else if("BOARD_STATE_UPTODATE".equals(state)) {
                    // For example, the first UPTODATE after subscribing finds boardState null or
                    // NONE and calls onStateChanged(true); a later UPTODATE, with boardState
                    // already UPTODATE, calls onConnected instead.
                    Log.i("BinderInteractor", "onSubscribeResponse: mState={}", boardState);
                    if (callback != null) {
                        if(boardState == null || boardState == BoardState.NONE) {
                            callback.onStateChanged(true);

                        } else {
                            callback.onConnected();
                        }
                    }

                    // Set after the listener call on purpose: the check above must read the state
                    // before this update to tell a first sync from a repeated one.
                    boardState = BoardState.UPTODATE;
                    if(resultCallback != null) {
                        resultCallback.onSuccess(boardState);
                    }

                } else if ("MEET_STATE_UPTODATE".equals(state)) {
                    // A meeting state reaches only resultCallback; the SyncListener is not told.
                    boardState = BoardState.MEET_UPTODATE;
                    if(resultCallback != null) {
                        resultCallback.onSuccess(boardState);
                    }
                }

                // Board events are read from every non-error response that has data, after the
                // state handling and whatever the state value was.
                handleBoardEvents(resp);
            }

        } else {
            // On error, a READY state in the data is still recorded and reported; an error without
            // data resets boardState to NONE, so the next UPTODATE is treated as a first sync.
            if (data != null) {
                final String state = data.getString("state");
                if("BOARD_STATE_READY".equals(state)) {
                    boardState = BoardState.READY;

                    if(callback != null) {
                        callback.onStateChanged(false);
                    }
                }

            } else {
                boardState = BoardState.NONE;
            }

            // The error code picks which SyncListener method, if any, is told: 1001 goes to
            // onWarningCode, 1002 and 3000 to onError2, 403, 404 and 406 to onStatus; any other
            // code reaches only resultCallback.
            final int errCode = resp.getErrorCode();
            if (errCode == 1001) {
                if(callback != null) {
                    callback.onWarningCode(resp.getErrorCode(), resp.getErrorMessage());
                }

            } else if (errCode == 1002 || errCode == 3000) {
                if(callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                }

            } else if (errCode == 406 ||
                    errCode == 404 ||
                    errCode == 403) {
                if(callback != null) {
                    callback.onStatus(errCode, resp.getErrorMessage());
                }
            }

            // Runs for every error, after any SyncListener call above, so the caller of the
            // subscription always hears the failure.
            if(resultCallback != null) {
                resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * One BinderMember per entry of the "users" list, built from the binder id and the entry's id;
     * nothing is deduplicated, so an id listed twice yields two members.
     */
    private static Collection<BinderMember> parseUsers(ApiResponse resp, String binderId) {
        ResponseData data = resp.getData();
        if (data == null) {
            return Collections.emptyList();
        }

        List<ResponseData> users = data.getList("users");
        if (users == null) {
            return Collections.emptyList();
        }

        Collection<BinderMember> result = new ArrayList<>(users.size());
        for (ResponseData user : users) {
            String id = user.getString("id");
            BinderMember binderUser = new BinderMember(binderId, id);
            result.add(binderUser);
        }
        return result;
    }

    /**
     * Same as parseUsers but reads the "requesting_users" list.
     */
    private static Collection<BinderMember> parseRequestingUsers(ApiResponse resp, String binderId) {
        ResponseData data = resp.getData();
        if (data == null) {
            return Collections.emptyList();
        }

        List<ResponseData> users = data.getList("requesting_users");
        if (users == null) {
            return Collections.emptyList();
        }

        Collection<BinderMember> result = new ArrayList<>(users.size());
        for (ResponseData user : users) {
            String id = user.getString("id");
            BinderMember binderUser = new BinderMember(binderId, id);
            result.add(binderUser);
        }
        return result;
    }

    /**
     * Builds a ShareLink for each entry of "view_tokens" from the binder id and the entry id; no
     * data or no list gives an empty list.
     */
    private static Collection<ShareLink> parseViewTokens(ApiResponse resp, String binderId) {
        ResponseData data = resp.getData();
        if (data == null) {
            return Collections.emptyList();
        }

        List<ResponseData> tokens = data.getList("view_tokens");
        if (tokens == null) {
            return Collections.emptyList();
        }

        Collection<ShareLink> result = new ArrayList<>(tokens.size());
        for (ResponseData token : tokens) {
            String id = token.getString("id");
            ShareLink link = new ShareLink(binderId, id);
            result.add(link);
        }
        return result;
    }

    /**
     * Returns true unless the Room's own board user is a host or a guest; when there is no self
     * user both flags stay false and the capability fetch goes ahead.
     */
    private boolean shouldFetchOwnerCap() {
        boolean should = true;
        boolean isHost = false;
        boolean isGuest = false;
        if(binder != null) {
            BinderMember self = binder.getSelfBoardUser();
            if(self != null) {
                isHost = self.isHost();
                isGuest = self.isGuest();
            }
        }

        if(isHost || isGuest) { // Skip it for the Host/Guest
            should = false;
        }

        return should;
    }

    /**
     * Sends every recipient kind of the request in one BOARD_INVITE, so one response, and one
     * callback1 call, covers the whole invite; empty or null recipient lists are left out of the
     * request.
     */
    private void sendInvitesDirect(ChatSearchRequest invite, int scope, String message, boolean isOn, boolean  inviteDirectly, boolean outOfOfficeBackup, ResultCallback<Void> callback1) {
        Log.i("BinderInteractor", "sendInvites()");
        final ApiRequest req = new ApiRequest("BOARD_INVITE");

        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binder.getBinderId());

        // Group boards get the board-scoped flag; the same check appears in each BOARD_INVITE
        // builder of this class.
        if (requestClient.isGroupBoard(binder.getBinderId())) {
            req.setBoardScoped(true);
        }

        req.putParam("access_type", scope);

        List<String> emails = invite.getEmails();
        if (emails != null && !emails.isEmpty()) {
            req.putParam("emails", emails);
        }

        List<String> userIds = invite.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            req.putParam("user_ids", userIds);
        }

        List<String> uniqueIds = invite.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            req.putParam("unique_ids", uniqueIds);
        }

        List<String> teamIds = invite.getTeamIds();
        if (teamIds != null && !teamIds.isEmpty()) {
            req.putParam("team_ids", teamIds);
        }

        if (!isEmpty(message)) {
            req.putParam("message", message);
        }

        // Unlike the recipient lists, access_type and is_out_of_office_backup_user are always
        // present in the request.
        req.putParam("is_out_of_office_backup_user", outOfOfficeBackup);

        // The cross-org map is turned into a list of objects with org_id and unique_ids; for
        // example {"o1": ["a", "b"]} becomes [{"org_id": "o1", "unique_ids": ["a", "b"]}], in the
        // map's key order.
        Map<String, List<String>> uniques = invite.getCrossOrgUniqueIds();
        if (uniques != null && !uniques.isEmpty()) {
            List<Map<String, Object>> params = new ArrayList<>();
            Set<String> keys = uniques.keySet();
            for (String orgId : keys) {
                Map<String, Object> param = new HashMap<>();
                param.put("org_id", orgId);
                param.put("unique_ids", uniques.get(orgId));
                params.add(param);
            }
            req.putParam("cross_org_unique_ids", params);
        }

        // These two go in as flags, not params; email_off takes the isOn argument.
        req.putFlag("email_off", isOn);
        req.putFlag("invite_directly", inviteDirectly);

        Log.i("BinderInteractor", "sendInvites(), request={}", req);
        requestClient.send(req, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.getStatus() == SUCCESS) {
                    if(callback1 != null) {
                        callback1.onSuccess(null);
                    }
                } else {
                    if(callback1 != null) {
                        callback1.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Splits the invite so each email, user id, unique id, team id and cross-org unique id gets
     * its own BOARD_INVITE through sendInvite2, all with the same callback1; for example two
     * emails and one team id send three requests and callback1 is called three times, once per
     * response, and an invite with no recipients sends nothing and never calls it.
     */
    private void sendInvitesSeparated(ChatSearchRequest invite, int scope, String message, boolean isOn, boolean  inviteDirectly, boolean outOfOfficeBackup, ResultCallback<Void> callback1) {
        Log.i("BinderInteractor", "sendSeparatedInvites()");

        List<String> emails = invite.getEmails();
        if (emails != null && !emails.isEmpty()) {
            for(String email : emails) {
                sendInvite2(Arrays.asList(email), null, null, null, null,
                        scope, message, isOn, inviteDirectly, outOfOfficeBackup, callback1);
            }
        }

        List<String> userIds = invite.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            for(String userId : userIds) {
                sendInvite2(null, Arrays.asList(userId), null, null, null,
                        scope, message, isOn, inviteDirectly, outOfOfficeBackup, callback1);
            }
        }

        List<String> uniqueIds = invite.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            for(String uniqueId : uniqueIds) {
                sendInvite2(null, null, Arrays.asList(uniqueId), null, null,
                        scope, message, isOn, inviteDirectly, outOfOfficeBackup, callback1);
            }
        }

        List<String> teamIds = invite.getTeamIds();
        if (teamIds != null && !teamIds.isEmpty()) {
            for(String teamId : teamIds) {
                sendInvite2(null, null, null, Arrays.asList(teamId), null,
                        scope, message, isOn, inviteDirectly, outOfOfficeBackup, callback1);
            }
        }

        Map<String, List<String>> uniques = invite.getCrossOrgUniqueIds();
        if (uniques != null && !uniques.isEmpty()) {
            for (String orgId : uniques.keySet()) {
                List<String> uids = uniques.get(orgId);
                // An org whose id list is null or empty sends no request.
                if (uids == null || uids.isEmpty()) {
                    continue;
                }

                // Each unique id of an org becomes its own request with a one-entry
                // cross_org_unique_ids list, e.g. [{"org_id": orgId, "unique_ids": [uid]}].
                for (String uid : uids) {
                    List<Map<String, Object>> params = new ArrayList<>();
                    Map<String, Object> param = new HashMap<>();
                    param.put("org_id", orgId);
                    param.put("unique_ids", Arrays.asList(uid));
                    params.add(param);

                    sendInvite2(null, null, null, null, params,
                            scope, message, isOn, inviteDirectly, outOfOfficeBackup, callback1);
                }
            }
        }
    }

    /**
     * Starts, or repeats, the SUBSCRIBE_BOARD subscription for binder's current id; responses flow
     * to onSubscribeResponse2, which reports to callback and callback1.
     */
    private void subscribeBoard(String domain, String accessToken, ResultCallback<BoardState> callback1) {
        if (binder == null) {
            Log.w("BinderInteractor", "subscribe: <mBinder> cannot be null!");
            return;
        }

        // A Room in access-setting mode only tells the SyncListener onStateChanged(true) and
        // returns without subscribing, and callback1 is not called on this path.
        if (binder.isAccessSetting()) {
            if (callback != null) {
                callback.onStateChanged(true);
            }

            return;
        }

        // The listener is registered only when no subscription id exists, so a second
        // subscribeBoard before unsubscribeBoard reuses the first listener, and responses keep
        // going to the callback1 given at that first registration.
        if (TextUtils.isEmpty(boardSubscribeId)) {
            boardSubscribeId = UUID.randomUUID().toString();

            // Snapshot and update share one handler, so the first response and later state changes
            // are treated alike.
            requestClient.listen(boardSubscribeId, new SubscribeCallback() {
                @Override
                public void onSnapshot(ApiResponse response, String tid) {
                    onSubscribeResponse2(response, callback1);
                }

                @Override
                public void onUpdate(ApiResponse response, String tid) {
                    onSubscribeResponse2(response, callback1);
                }
            });
        }

        final ApiRequest request = new ApiRequest("SUBSCRIBE_BOARD");
        request.setBinderId(binder.getBinderId());
        // The request reuses the listener's id so the client can route its responses to the
        // SubscribeCallback registered above.
        request.setRequestId(boardSubscribeId);
        request.setSubscribe(true);

        // An access token is sent as a param and a domain as a flag, each only when non-empty;
        // bindBinderById through fetchDetails passes neither.
        if (!TextUtils.isEmpty(accessToken)) {
            request.putParam("access_token", accessToken);
        }

        if (!TextUtils.isEmpty(domain)) {
            request.putFlag("domain", domain);
        }

        Log.i("BinderInteractor", "subscribe(), req={}", request);
        requestClient.subscribe(request);
        Log.i("BinderInteractor", "subscribe(), mSubscribeCount={}", ++subscribeCount);
    }

    /**
     * Does nothing when no board subscription exists; otherwise it tells the server with
     * UNSUBSCRIBE_BOARD, sent without a response callback, then drops the local listener and the
     * id so a later subscribeBoard registers a fresh one.
     */
    private void unsubscribeBoard() {
        if (!isEmpty(boardSubscribeId)) {
            final ApiRequest request = new ApiRequest("UNSUBSCRIBE_BOARD");
            request.setBinderId(binder.getBinderId());
            request.setRequestId(boardSubscribeId);

            requestClient.send(request, null);
            Log.i("BinderInteractor", "cleanup(), mBinderSubscribeRequestId={}", boardSubscribeId);

            requestClient.unlisten(boardSubscribeId);
            boardSubscribeId = null;

            Log.i("BinderInteractor", "unsubscribe(), mSubscribeCount={}", --subscribeCount);
        }
    }

    /**
     * Only the local listener and the stored id are dropped here; unlike unsubscribeBoard no
     * request goes to the server.
     */
    private void unsubscribeMembers() {
        if (!isEmpty(membersRequestId)) {
            requestClient.unlisten(membersRequestId);
            membersRequestId = null;
        }
    }

    /**
     * Drops the requesting-users listener and id but keeps requestingUsersListeners, so listeners
     * added before stay in the set and are notified again after a later subscribeUsers.
     */
    private void unsubscribeRequestingUsers() {
        if(!TextUtils.isEmpty(requestingUsersRequestId)) {
            requestClient.unlisten(requestingUsersRequestId);
            requestingUsersRequestId = null;
            Log.d("BinderInteractor", "unsubscribeRequestingUsers, unsubscribed");
        }
    }

    /**
     * Local teardown of the waiting-room subscription; waitingUsersById keeps its entries.
     */
    private void unsubscribeWaitingUsers() {
        if (!isEmpty(waitingUsersRequestId)) {
            requestClient.unlisten(waitingUsersRequestId);
            waitingUsersRequestId = null;
        }
    }

    /**
     * Local teardown of the tags subscription; tagsById keeps its entries.
     */
    private void unsubscribeTags() {
        if (!isEmpty(tagsRequestId)) {
            requestClient.unlisten(tagsRequestId);
            tagsRequestId = null;
        }
    }

    /**
     * Local teardown of the teams subscription; teamsById keeps its entries until the next
     * snapshot clears it.
     */
    private void unsubscribeTeams() {
        if (!isEmpty(teamsRequestId)) {
            requestClient.unlisten(teamsRequestId);
            teamsRequestId = null;
        }
    }

    /**
     * Local teardown of the transactions subscription; transactionsById keeps its entries.
     */
    private void unsubscribeTransactions() {
        if (!isEmpty(transactionsRequestId)) {
            requestClient.unlisten(transactionsRequestId);
            transactionsRequestId = null;
        }
    }

    /**
     * Local teardown of the workflows subscription; workflowCallback stays set.
     */
    private void unsubscribeWorkflows() {
        Log.d("BinderInteractor", "unsubscribeWorkflowListener: ");
        if (!TextUtils.isEmpty(workflowRequestId)) {
            requestClient.unlisten(workflowRequestId);
            workflowRequestId = null;
        }
    }

    /**
     * Builds the same BOARD_INVITE as sendInvitesDirect from ready-made lists, the cross-org entry
     * already in wire form; sendInvitesSeparated calls it once per recipient, and each call
     * reports its own response to resultCallback.
     */
    private void sendInvite2(List<String> emails, List<String> userIds, List<String> uniqueIds, List<String> teamIds, List<Map<String, Object>> crossOrgUniqueIds,
                             int accessType, String message, boolean emailOff, boolean inviteDirectly, boolean outOfOfficeBackup, ResultCallback<Void> resultCallback) {
        Log.i("BinderInteractor", "sendInvite()");
        final ApiRequest request = new ApiRequest("BOARD_INVITE");

        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());

        if (requestClient.isGroupBoard(binder.getBinderId())) {
            request.setBoardScoped(true);
        }

        request.putParam("access_type", accessType);

        if (emails != null && !emails.isEmpty()) {
            request.putParam("emails", emails);
        }

        if (userIds != null && !userIds.isEmpty()) {
            request.putParam("user_ids", userIds);
        }

        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            request.putParam("unique_ids", uniqueIds);
        }

        if (teamIds != null && !teamIds.isEmpty()) {
            request.putParam("team_ids", teamIds);
        }

        if (!isEmpty(message)) {
            request.putParam("message", message);
        }

        if (crossOrgUniqueIds != null && !crossOrgUniqueIds.isEmpty()) {
            request.putParam("cross_org_unique_ids", crossOrgUniqueIds);
        }

        request.putParam("is_out_of_office_backup_user", outOfOfficeBackup);

        request.putFlag("email_off", emailOff);
        request.putFlag("invite_directly", inviteDirectly);

        Log.i("BinderInteractor", "sendInvite(), request={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Walks the "event" list of a board response and turns each known event name into one
     * SyncListener call; unknown names are skipped, and with no SyncListener set nothing happens,
     * including the member caching in the typing and enter branches.
     */
    private void handleBoardEvents(ApiResponse resp) {
        if (resp == null) {
            Log.w("BinderInteractor", "handleEvents(), no response content!");
            return;
        }

        ResponseData data = resp.getData();
        if (data == null || !data.hasKey("event")) {
            return;
        }

        final List<ResponseData> evts = data.getList("event");
        if (evts == null) {
            return;
        }

        for (ResponseData evt : evts) {
            final String name = evt.getString("name");

            // Thumbnail updates go to onPause, name and general board updates to onDisconnected,
            // deletion to onHeartbeat, routing status to onReset, RSVP status to onSync and
            // session updates to onResume.
            if ("BOARD_THUMBNAIL_UPDATED".equals(name)) {
                if(callback != null) {
                    callback.onPause();
                }
            } else if ("BOARD_NAME_UPDATED".equals(name) || "BOARD_UPDATED".equals(name)) {
                if(callback != null) {
                    callback.onDisconnected();
                }

            } else if ("BOARD_USER_IS_TYPING".equals(name)) {
                if(callback != null) {
                    // An id not yet in membersById gets a placeholder member that is cached, so a
                    // later event or member update for that id reuses the same object; the event
                    // timestamp goes to onMemberJoined with it.
                    final String userId = evt.getString("boarduser_id");
                    final long ts = evt.getLong("timestamp");
                    BinderMember user = membersById.get(userId);
                    if (user == null) {
                        user = new BinderMember();
                        user.setId(userId);
                        user.setBinderId(binder.getBinderId());
                        membersById.put(userId, user);
                    }
                    BinderMember finalUser = user;
                    callback.onMemberJoined(finalUser, ts);
                }

            } else if ("BOARD_DELETED".equals(name)) {
                if(callback != null) {
                    callback.onHeartbeat();
                }

            } else if ("BOARD_USER_ENTER_BOARD".equals(name)) {
                if(callback != null) {
                    final String userId = evt.getString("boarduser_id");
                    BinderMember user = membersById.get(userId);
                    if (user == null) {
                        user = new BinderMember();
                        user.setId(userId);
                        user.setBinderId(binder.getBinderId());
                        membersById.put(userId, user);
                    }

                    // Wraps the member and the event's timestamp as join time in a Member before
                    // handing it to onMemberUpdated.
                    Member member = new Member();
                    member.user = user;
                    member.joinTime = evt.getLong("timestamp");
                    callback.onMemberUpdated(member);
                }

            } else if ("BOARD_ROUTING_STATUS_UPDATED".equals(name)) {
                if(callback != null) {
                    callback.onReset();
                }

            } else if ("MEET_RSVP_STATUS_UPDATED".equals(name)) {
                if(callback != null) {
                    callback.onSync();
                }

            } else if ("BOARD_SIGNATURE_CONTENT_UPDATED".equals(name)) {
                if(callback != null) {
                    callback.onCount(1);
                }

            } else if ("BOARD_TRANSACTION_CONTENT_UPDATED".equals(name)) {
                if(callback != null) {
                    callback.onCount(2);
                }

            } else if ("BOARD_WORKFLOW_STEP_CONTENT_UPDATED".equals(name)) {
                if(callback != null) {
                    callback.onCount(3);
                }

            } else if ("BOARD_TODO_CONTENT_UPDATED".equals(name)) {
                if(callback != null) {
                    callback.onCount(4);
                }

            } else if("BOARD_SESSION_UPDATED".equals(name)) {
                if(callback != null) {
                    callback.onResume();
                }
            }
        }
    }

    /**
     * Rebuilds membersById from a members snapshot or a one-shot retrieval; a null response
     * returns without calling resultCallback, and an error goes to onError3 with the cache left as
     * it was.
     */
    private void handleMembersResponse2(ApiResponse resp, ResultCallback<List<BinderMember>> resultCallback, boolean filter) {
        if (resp == null) {
            Log.w("BinderInteractor", "handleMembersResponse(), no response");
            return;
        }

        if (resp.getStatus() == SUCCESS) {
            ResponseData data = resp.getData();
            List<ResponseData> users = data.getList("users");
            // Cleared before filling, so the cache holds exactly this response's members; for
            // example users [a, b, a] with filter false leave {a, b} and resultCallback gets two
            // members.
            membersById.clear();

            if (users != null) {
                for (ResponseData user : users) {
                    final String userId = user.getString("id");
                    BinderMember u = membersById.get(userId);
                    if (u != null) {
                        continue;
                    }

                    u = new BinderMember();
                    u.setId(userId);
                    u.setBinderId(binder.getBinderId());
                    // With filter on, a new member whose user type code is 100 is neither cached
                    // nor returned.
                    if (filter && u.getUserTypeCode() == 100) {
                        continue;
                    }
                    membersById.put(userId, u);
                }
            }

            if(resultCallback != null) {
                // The callback gets a new list copied from the map values, in HashMap order, so
                // changing it does not touch the cache.
                resultCallback.onSuccess(new ArrayList<>(membersById.values()));
            }

        } else {
            if(resultCallback != null) {
                resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Applies a members update to membersById, sorting the entries into added, updated and removed
     * lists; entries with an op other than ADD, UPDATE or DELETE are ignored.
     */
    private void handleMembersUpdate2(ApiResponse resp, boolean filter) {
        if (resp == null) {
            Log.w("BinderInteractor", "handleMembersUpdate(), no response");
            return;
        }

        Log.d("BinderInteractor", "handleMembersUpdate(), response = {}", resp);

        if (resp.getStatus() == SUCCESS) {
            List<BinderMember> updated = new ArrayList();
            List<BinderMember> addItems = new ArrayList();
            List<BinderMember> removedItems = new ArrayList();

            ResponseData data = resp.getData();
            List<ResponseData> users = data.getList("users");
            if (users != null) {
                for (ResponseData user : users) {
                    final String userId = user.getString("id");
                    String op = user.getString("operation");
                    // An ADD of an id already cached is still reported as added; with filter on, a
                    // member with type code 100 is neither stored nor reported.
                    if ("ADD".equals(op)) {
                        BinderMember u = membersById.get(userId);
                        if (u == null) {
                            u = new BinderMember();
                            u.setId(userId);
                            u.setBinderId(binder.getBinderId());
                            if (!filter || u.getUserTypeCode() != 100) {
                                membersById.put(userId, u);
                            }
                        }

                        if (filter && u.getUserTypeCode() == 100) {
                            continue;
                        }
                        addItems.add(u);
                    } else if ("UPDATE".equals(op)) {
                        BinderMember u = membersById.get(userId);
                        if (u != null && (!filter || u.getUserTypeCode() != 100)) {
                            updated.add(u);
                        }
                    } else if ("DELETE".equals(op)) {
                        BinderMember removed = membersById.remove(userId);
                        if (removed != null) {
                            removedItems.add(removed);
                        }
                    }
                }
            }

            // Added members go to onMembersRemoved2, updated ones to onMembersAdded2 and removed
            // ones to onMembersLoaded; setBinderListener maps these back to onMembersAdded,
            // onMembersUpdated and onMembersRemoved. For example ADD x and DELETE of cached z make
            // two calls: [x] and [z].
            if (this.callback != null) {
                if (!addItems.isEmpty()) {
                    callback.onMembersRemoved2(addItems);
                }

                if (!updated.isEmpty()) {
                    callback.onMembersAdded2(updated);
                }

                if (!removedItems.isEmpty()) {
                    callback.onMembersLoaded(removedItems);
                }
            }
        }
    }

    /**
     * Merges a tags snapshot into tagsById without clearing it; a null response, missing data or a
     * missing tags list returns without telling resultCallback, and the success callback gets a
     * copy of every cached tag.
     */
    private void handleTagsResponse(ApiResponse resp, ResultCallback<List<KeyValue>> resultCallback) {
        if (resp == null) {
            Log.w("BinderInteractor", "handleTagsResponse: no response content!");
            return;
        }

        if (resp.isSuccess()) {
            final ResponseData data = resp.getData();
            if(data != null) {
                final List<ResponseData> tags = data.getList("tags");
                if(tags == null) {
                    return;
                }

                for(ResponseData tag : tags) {
                    KeyValue value = new KeyValue();
                    String id = tag.getString("id");
                    value.setId(id);
                    value.setBinderId(binder.getBinderId());
                    tagsById.put(id, value);
                }

                if(resultCallback != null) {
                    resultCallback.onSuccess(new ArrayList<>(tagsById.values()));
                }
            }

        } else {
            resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Applies tag ADD, UPDATE and DELETE entries to tagsById the same way as members; the lists go
     * to the TeamListener as added to onTeamsAdded, updated to onTeamsRemoved and removed to
     * onTeamsChanged.
     */
    private void handleTagsUpdate(ApiResponse resp) {
        if (resp == null) {
            Log.w("BinderInteractor", "handleTagsUpdate: no response content!");
            return;
        }

        if (resp.isSuccess()) {
            final ResponseData data = resp.getData();
            if(data != null) {
                final List<ResponseData> tags = data.getList("tags");
                if(tags == null) {
                    return;
                }

                List<KeyValue> updatedItems = new ArrayList<>();
                List<KeyValue> removedItems = new ArrayList<>();
                List<KeyValue> addedItems = new ArrayList<>();

                for(ResponseData tag : tags) {
                    final String id = tag.getString("id");

                    final String op = tag.getString("operation");
                    if("ADD".equals(op)) {
                        KeyValue value = tagsById.get(id);
                        if (value == null) {
                            value = new KeyValue();
                            value.setId(id);
                            value.setBinderId(binder.getBinderId());
                            tagsById.put(id, value);
                        }
                        addedItems.add(value);

                    } else if("UPDATE".equals(op)) {
                        KeyValue value = tagsById.get(id);
                        if (value != null) {
                            updatedItems.add(value);
                        }

                    } else if("DELETE".equals(op)) {
                        KeyValue value = tagsById.remove(id);
                        if (value != null) {
                            removedItems.add(value);
                        }
                    }
                }

                if(tagsCallback != null) {
                    if (!addedItems.isEmpty()) {
                        tagsCallback.onTeamsAdded(addedItems);
                    }

                    if (!updatedItems.isEmpty()) {
                        tagsCallback.onTeamsRemoved(updatedItems);
                    }

                    if (!removedItems.isEmpty()) {
                        tagsCallback.onTeamsChanged(removedItems);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds teamsById from a teams snapshot or a one-shot retrieval, clearing it first;
     * duplicate ids in the list are kept once.
     */
    private void handleTeamsResponse2(ApiResponse resp, ResultCallback<List<BinderMember>> resultCallback) {
        if (resp == null) {
            Log.w("BinderInteractor", "handleTeamsResponse(), no response");
            return;
        }

        if(resp.getStatus() == SUCCESS) {
            ResponseData data = resp.getData();
            List<ResponseData> users = data.getList("teams");
            teamsById.clear();

            if (users != null) {
                for (ResponseData user : users) {
                    String id = user.getString("id");
                    BinderMember u = teamsById.get(id);
                    if (u != null) {
                        continue;
                    }

                    u = new BinderMember(binder.getBinderId(), id);
                    teamsById.put(id, u);
                }
            }

            if(resultCallback != null) {
                resultCallback.onSuccess(new ArrayList<>(teamsById.values()));
            }

        } else {
            if(resultCallback != null) {
                resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Applies team ADD, UPDATE and DELETE entries to teamsById and tells the UserListener in
     * matching order: onUsersAdded, onUsersChanged, onUsersRemoved.
     */
    private void handleTeamsUpdate3(ApiResponse resp) {
        if (resp == null) {
            Log.w("BinderInteractor", "handleTeamsUpdate(), no response");
            return;
        }

        if(resp.getStatus() == SUCCESS) {
            List<BinderMember> updatedItems = new ArrayList<>();
            List<BinderMember> addedItems = new ArrayList<>();
            List<BinderMember> removedItems = new ArrayList<>();

            ResponseData data = resp.getData();
            final List<ResponseData> list = data.getList("teams");

            if (list != null) {
                for(ResponseData item : list) {
                    final String userId = item.getString("id");
                    final String op = item.getString("operation");
                    if("ADD".equals(op)) {
                        BinderMember u = teamsById.get(userId);
                        if (u == null) {
                            u = new BinderMember(binder.getBinderId(), userId);
                            teamsById.put(userId, u);
                        }
                        addedItems.add(u);

                    } else if("UPDATE".equals(op)) {
                        BinderMember u = teamsById.get(userId);
                        if (u != null) {
                            updatedItems.add(u);
                        }

                    } else if("DELETE".equals(op)) {
                        BinderMember u = teamsById.remove(userId);
                        if (u != null) {
                            removedItems.add(u);
                        }
                    }
                }
            }

            if (teamsCallback != null) {
                if (!addedItems.isEmpty()) {
                    teamsCallback.onUsersAdded(addedItems);
                }

                if (!updatedItems.isEmpty()) {
                    teamsCallback.onUsersChanged(updatedItems);
                }

                if (!removedItems.isEmpty()) {
                    teamsCallback.onUsersRemoved(removedItems);
                }
            }
        }
    }

    /**
     * Adds or replaces each listed transaction in transactionsById, without clearing it, and hands
     * resultCallback a copy of every cached transaction, so entries from earlier responses are
     * included.
     */
    private void handleTransactionsResponse(ApiResponse resp, ResultCallback<List<Transaction>> resultCallback) {
        if (resp == null) {
            Log.w("BinderInteractor", "handleTransResponse(), no response");
            return;
        }

        if(resp.getStatus() == SUCCESS) {
            ResponseData data = resp.getData();
            List<ResponseData> transactions = data.getList("transactions");

            if (transactions != null) {
                for(ResponseData tran : transactions) {
                    String id = tran.getString("id");
                    Transaction t = Transaction.create(binder.getBinderId(), id);
                    transactionsById.put(id, t);
                }
            }

            if(resultCallback != null) {
                resultCallback.onSuccess(new ArrayList<>(transactionsById.values()));
            }

        } else {
            if(resultCallback != null) {
                resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Applies transaction changes to transactionsById; the lists go to the ItemsListener as added
     * to onItemsRemoved, updated to onItemsAdded and removed to onItemsChanged.
     */
    private void handleTransactionsUpdate(ApiResponse resp) {
        if (resp == null) {
            Log.w("BinderInteractor", "handleTransUpdates(), no response");
            return;
        }

        if(resp.getStatus() == SUCCESS) {
            List<Transaction> updatedItems = new ArrayList<>();
            List<Transaction> addedItems = new ArrayList<>();
            List<Transaction> removedItems = new ArrayList<>();

            ResponseData data = resp.getData();
            final List<ResponseData> list = data.getList("transactions");

            if (list != null) {
                for(ResponseData item : list) {
                    String id = item.getString("id");
                    String op = item.getString("operation");
                    if("ADD".equals(op)) {
                        Transaction tran = transactionsById.get(id);
                        if (tran == null) {
                            tran = Transaction.create(binder.getBinderId(), id);
                            transactionsById.put(id, tran);
                        }
                        addedItems.add(tran);

                    } else if("UPDATE".equals(op)) {
                        Transaction tran = transactionsById.get(id);
                        if (tran != null) {
                            updatedItems.add(tran);
                        }

                    } else if("DELETE".equals(op)) {
                        Transaction tran = transactionsById.remove(id);
                        if (tran != null) {
                            removedItems.add(tran);
                        }
                    }
                }
            }

            if (transactionsCallback != null) {
                if (!addedItems.isEmpty()) {
                    transactionsCallback.onItemsRemoved(addedItems);
                }

                if (!updatedItems.isEmpty()) {
                    transactionsCallback.onItemsAdded(updatedItems);
                }

                if (!removedItems.isEmpty()) {
                    transactionsCallback.onItemsChanged(removedItems);
                }
            }
        }
    }

    /**
     * Adds waiting users not cached yet, built for the given binderId rather than binder's own id;
     * cached ids keep their SessionParticipant, and resultCallback gets a copy of every cached
     * participant.
     */
    private void handleWaitingUsersResponse2(String binderId, ApiResponse resp, ResultCallback<List<SessionParticipant>> resultCallback) {
        if (resp == null) {
            Log.w("BinderInteractor", "handleWaitingUsersResponse(), no response");
            return;
        }

        if(resp.getStatus() == SUCCESS) {
            ResponseData data = resp.getData();
            List<ResponseData> users = data.getList("waiting_users");

            if (users != null) {
                for(ResponseData user : users) {
                    String id = user.getString("id");
                    SessionParticipant htcUser = waitingUsersById.get(id);
                    if (htcUser != null) {
                        continue;
                    }

                    htcUser = new SessionParticipant(requestClient, binderId, id);
                    waitingUsersById.put(id, htcUser);
                }
            }

            if(resultCallback != null) {
                resultCallback.onSuccess(new ArrayList<>(waitingUsersById.values()));
            }

        } else {
            if(resultCallback != null) {
                resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Applies waiting-user changes to waitingUsersById and tells the PageListener with
     * onPagesAdded, onPagesChanged and onPagesRemoved.
     */
    private void handleWaitingUsersUpdate2(String binderId, ApiResponse resp) {
        if (resp == null) {
            Log.w("BinderInteractor", "handleWaitingUsersUpdate(), no response");
            return;
        }

        if(resp.getStatus() == SUCCESS) {
            List<SessionParticipant> updatedItems = new ArrayList<>();
            List<SessionParticipant> addedItems = new ArrayList<>();
            List<SessionParticipant> removedItems = new ArrayList<>();

            ResponseData data = resp.getData();
            List<ResponseData> lists = data.getList("waiting_users");
            if (lists != null) {
                for(ResponseData item : lists) {
                    String id = item.getString("id");
                    String op = item.getString("operation");
                    if("ADD".equals(op)) {
                        SessionParticipant htcUser = waitingUsersById.get(id);
                        if (htcUser == null) {
                            htcUser = new SessionParticipant(requestClient, binderId, id);
                            waitingUsersById.put(id, htcUser);
                        }
                        addedItems.add(htcUser);

                    } else if("UPDATE".equals(op)) {
                        SessionParticipant htcUser = waitingUsersById.get(id);
                        if (htcUser != null) {
                            updatedItems.add(htcUser);
                        }

                    } else if("DELETE".equals(op)) {
                        SessionParticipant htcUser = waitingUsersById.remove(id);
                        if (htcUser != null) {
                            removedItems.add(htcUser);
                        }
                    }
                }
            }

            if (waitingUsersCallback != null) {
                if (!addedItems.isEmpty()) {
                    waitingUsersCallback.onPagesAdded(addedItems);
                }

                if (!updatedItems.isEmpty()) {
                    waitingUsersCallback.onPagesChanged(updatedItems);
                }

                if (!removedItems.isEmpty()) {
                    waitingUsersCallback.onPagesRemoved(removedItems);
                }
            }
        }
    }

    /**
     * Handles workflow subscription updates only: each listed entry's operation is switched on,
     * ADD calling onStart, DELETE onClose and UPDATE onWarning; other operations are ignored and
     * an error response or missing data returns at once.
     */
    private void handleWorkflowUpdate(ApiResponse resp) {
        Log.d("BinderInteractor", "handleWorkflowUpdate, resp={}", resp);

        if(resp.getStatus() != SUCCESS) {
            return;
        }

        ResponseData data = resp.getData();
        if(data == null) {
            return;
        }

        List<ResponseData> interactors = data.getList("workflows");
        if(interactors != null) {
            for(ResponseData interactor : interactors) {
                final String id = interactor.getString("id");
                final String op = interactor.getString("operation");
                switch (op) {
                    case "ADD":
                        if(workflowCallback != null) {
                            workflowCallback.onStart();
                        }
                        break;

                    case "DELETE":
                        if(workflowCallback != null) {
                            workflowCallback.onClose();
                        }
                        break;

                    case "UPDATE":
                        if(workflowCallback != null) {
                            workflowCallback.onWarning();
                        }
                        break;
                }
            }
        }
    }

    /**
     * A successful CREATE_BOARD_VIEW_TOKEN without a view_token_item_id is still reported as error
     * 404 "object not found"; otherwise the callback gets a ShareLink for this binder and that id.
     */
    private void handleViewTokenCreated(final ResultCallback<ShareLink> resultCallback, ApiResponse resp, String tid) {
        Log.d("BinderInteractor", "createViewToken(), resp={}", resp);

        if (resultCallback == null) {
            return;
        }

        if(!resp.isSuccess()) {
            resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            return;
        }

        String id = null;
        ResponseData data = resp.getData();
        if (data != null) {
            id = data.getString("view_token_item_id");
        }

        if(TextUtils.isEmpty(id)) {
            resultCallback.onError3(404, "object not found");
            return;
        }

        resultCallback.onSuccess(new ShareLink(binder.getBinderId(), id));
    }

    /**
     * The created workflow is not read from the response: on success the callback gets
     * binder.getLastWorkflow(), so the result depends on what the Room holds when the response
     * arrives.
     */
    private void handleWorkflowCreated(ResultCallback<Workflow> resultCallback, ApiResponse resp, String tid) {
        Log.d("BinderInteractor", "createWorkflow, resp={}", resp);

        if(resultCallback == null) {
            return;
        }

        if(!resp.isSuccess()) {
            resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            return;
        }

        resultCallback.onSuccess(binder.getLastWorkflow());
    }

    /**
     * Result mapper for the user-id BOARD_INVITE of updatePermissions: success gives
     * onSuccess(null), otherwise onError3.
     */
    private static void receiveInviteMembersResult(ResultCallback<Void> resultCallback, ApiResponse resp, String tid) {
        Log.d("BinderInteractor", "inviteMembers(), resp={}", resp);

        if(resultCallback == null) {
            return;
        }

        if (resp.isSuccess()) {
            resultCallback.onSuccess(null);
        } else {
            resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * On success builds a BinderUpdate from the current session's user id and the
     * group_user_item_id of the response; a missing id is reported as 404, though an empty string
     * passes this null check.
     */
    private static void receiveInviteRequestingUserResult(ResultCallback<BinderUpdate> resultCallback, ApiResponse resp, String tid) {
        Log.d("BinderInteractor", "inviteRequestingUser(), resp={}", resp);

        if(resultCallback == null) {
            return;
        }

        if(!resp.isSuccess()) {
            resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            return;
        }

        String currentUserId = SessionManager.getInstance().getUserId();
        String clientUuid = null;

        ResponseData data = resp.getData();
        if (data != null) {
            clientUuid = data.getString("group_user_item_id");
        }

        if (clientUuid == null) {
            resultCallback.onError3(404, "object not found");
            return;
        }

        resultCallback.onSuccess(new BinderUpdate(currentUserId, clientUuid));
    }

    /**
     * Result mapper for TRANSFER_ACTIONS; a null callback returns before the response is examined.
     */
    private static void handleReassignResult(final ResultCallback<Void> resultCallback, ApiResponse resp, String tid) {
        Log.d("BinderInteractor", "reassignActions(), req={}", resp);

        if(resultCallback == null) {
            return;
        }

        if (resp.isSuccess()) {
            resultCallback.onSuccess(null);
        } else {
            resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * A successful response with no data or no workspace_id still calls onSuccess, with null.
     */
    private static void handleWorkspaceIdResult(ResultCallback<String> resultCallback, ApiResponse resp, String tid) {
        Log.d("BinderInteractor", "renewWorkspaceId, resp={}", resp);

        if(resultCallback == null) {
            return;
        }

        if(!resp.isSuccess()) {
            resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            return;
        }

        String wid = null;
        ResponseData data = resp.getData();
        if (data != null) {
            wid = data.getString("workspace_id");
        }

        resultCallback.onSuccess(wid);
    }

    /**
     * A successful response without an invite_code still calls onSuccess, with null.
     */
    private static void handleInviteCodeResult(ResultCallback<String> resultCallback, ApiResponse resp, String tid) {
        Log.d("BinderInteractor", "resetInviteCode, resp={}", resp);

        if(resultCallback == null) {
            return;
        }

        if(!resp.isSuccess()) {
            resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            return;
        }

        String powd = null;
        ResponseData data = resp.getData();
        if (data != null) {
            powd = data.getString("invite_code");
        }

        resultCallback.onSuccess(powd);
    }

    /**
     * Fills the list that retrieveViewTokens handed back to its caller; a failed response leaves
     * it as it was.
     */
    private void appendViewTokens(List list, ApiResponse resp, String tid) {
        Log.d("BinderInteractor", "retrieveViewTokens(), resp={}", resp);

        if (resp.isSuccess()) {
            list.addAll(parseViewTokens(resp, binder.getBinderId()));
        }
    }

    /**
     * Adds the parsed members of a successful response to the list getCachedUsers returned; on
     * failure the list is left unchanged.
     */
    private void appendUsers(List list, ApiResponse resp, String tid) {
        if (resp.isSuccess()) {
            list.addAll(parseUsers(resp, binder.getBinderId()));
        }
    }

    /**
     * Fills the list from getPendingUsers with parsed requesting users; a failure leaves it
     * unchanged.
     */
    private void appendRequestingUsers(List list, ApiResponse resp, String tid) {
        Log.d("BinderInteractor", "retrieveRequestingUsers(), resp={}", resp);

        if (resp.isSuccess()) {
            list.addAll(parseRequestingUsers(resp, binder.getBinderId()));
        }
    }

    /**
     * Fills the list from retrieveTags; unlike the tags subscription this does not touch tagsById.
     */
    private void appendTags(ArrayList list, ApiResponse resp, String tid) {
        Log.d("BinderInteractor", "retrieveTags, resp={}", resp);

        if (resp.isSuccess()) {
            list.addAll(parseTags(resp, binder.getBinderId()));
        }
    }

    /**
     * Replaces the workflow listener; clearSession must still be called to start the workflow
     * subscription that feeds it.
     */
    @Override
    public void setBoardListener(SessionListener listener) {
        Log.d("BinderInteractor", "setOnBinderWorkflowCallback: ");
        workflowCallback = listener;
    }

    /**
     * Starts, or restarts, the teams subscription: the first snapshot goes to resultCallback
     * through handleTeamsResponse2, and later changes go to teamsCallback through
     * handleTeamsUpdate3.
     */
    @Override
    public void fetchContacts(ResultCallback<List<BinderMember>> resultCallback) {
        unsubscribeTeams();

        final ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        teamsRequestId = UUID.randomUUID().toString();
        // listen comes before subscribe so the callback is registered under the id before any
        // response for that id can be routed.
        requestClient.listen(teamsRequestId, new SubscribeCallback() {
            @Override
            public void onSnapshot(ApiResponse resp, String tid) {
                handleTeamsResponse2(resp, resultCallback);
            }

            @Override
            public void onUpdate(ApiResponse resp, String tid) {
                handleTeamsUpdate3(resp);
            }
        });

        request.setRequestId(teamsRequestId);
        request.setBinderId(binder.getBinderId());
        request.setSubscribe(true);
        request.putParam("property", "teams");

        Log.i("BinderInteractor", "subscribeTeams(), req={}", request);
        requestClient.subscribe(request);
    }

    /**
     * Sends BOARD_GET_BOTS and maps each bot entry to a BinderUser with only name and url; a
     * success without data or without the bots list gives an empty list, and a missing binder
     * fails with 404 before sending.
     */
    @Override
    public void fetchGroups(ResultCallback<List<BinderUser>> resultCallback) {
        if (binder == null) {
            Log.w("BinderInteractor", "fetchBots: no binder object");
            if(resultCallback != null) {
                resultCallback.onError3(404, "No binder object");
            }
            return;
        }

        final ApiRequest request = new ApiRequest("BOARD_GET_BOTS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());

        Log.i("BinderInteractor", "fetchBots: req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                Log.i("BinderInteractor", "onResponse: response={}", resp);
                if (resp.getStatus() == SUCCESS) {
                    List<BinderUser> bots = new ArrayList<>();
                    ResponseData data = resp.getData();
                    if (data != null) {
                        final List<ResponseData> list = data.getList("bots");
                        if (list != null) {
                            for(ResponseData item : list) {
                                BinderUser bot = new BinderUser();
                                bot.setName(item.getString("name"));
                                bot.setUrl(item.getString("url"));
                                bots.add(bot);
                            }
                        }
                    }

                    if(resultCallback != null) {
                        resultCallback.onSuccess(bots);
                    }

                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends BOARD_SET_OWNER for the member's board user id; a null member throws
     * IllegalArgumentException before any request is made.
     */
    @Override
    public void blockUser(BinderMember user, ResultCallback<Void> resultCallback) {
        if (user == null) {
            throw new IllegalArgumentException("<member> must not be null!");
        }

        final ApiRequest request = new ApiRequest("BOARD_SET_OWNER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());
        request.putParam("boarduser_id", user.getId());

        Log.i("BinderInteractor", "setMemberAsOwner(), req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Adds a listener for requesting users; when the subscription already exists the new listener
     * only gets onLoaded with the list from getPendingUsers, which appendRequestingUsers fills
     * from its own response, and no second subscription is made.
     */
    @Override
    public void subscribeUsers(BinderCollectionListener<BinderMember> listener) {
        if(!TextUtils.isEmpty(requestingUsersRequestId)) {
            if(requestingUsersListeners.add(listener)) {
                listener.onLoaded(getPendingUsers());
            }
            return;
        }

        requestingUsersListeners.add(listener);

        final ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        requestingUsersRequestId = UUID.randomUUID().toString();
        // Only the listener passed to the first call gets the snapshot through onLoaded; every
        // listener in the set gets the updates.
        requestClient.listen(requestingUsersRequestId, new SubscribeCallback() {
            @Override
            public void onSnapshot(ApiResponse response, String tid) {
                Log.d("BinderInteractor", "subscribeRequestingUsers(), exe resp={}", response);

                if (response == null) {
                    return;
                }

                if(response.isSuccess()) {
                    listener.onLoaded(parseRequestingUsers(response, binder.getBinderId()));
                }
            }

            @Override
            public void onUpdate(ApiResponse response, String tid) {
                Log.d("BinderInteractor", "subscribeRequestingUsers(), resp={}", response);

                if (response == null || !response.isSuccess()) {
                    return;
                }

                ResponseData data = response.getData();
                if (data == null) {
                    return;
                }

                List<ResponseData> users = data.getList("requesting_users");
                if(CollectionUtils.isEmpty(users)) {
                    return;
                }

                List<BinderMember> updatedItems = new ArrayList<>();
                List<BinderMember> removedItems = new ArrayList<>();
                List<BinderMember> addedItems = new ArrayList<>();

                for(ResponseData user : users) {
                    String id = user.getString("id");
                    // Each update entry builds a fresh BinderMember from its id; no cache is kept,
                    // so added, changed and removed members are reported as new objects.
                    BinderMember u = new BinderMember(binder.getBinderId(), id);

                    String op = user.getString("operation");
                    if("ADD".equals(op)) {
                        addedItems.add(u);

                    } else if("UPDATE".equals(op)) {
                        updatedItems.add(u);

                    } else if("DELETE".equals(op)) {
                        removedItems.add(u);
                    }
                }

                // Each listener gets its own copy of each non-empty list, so one listener changing
                // its list does not affect the next.
                for(BinderCollectionListener<BinderMember> item : requestingUsersListeners) {
                    if(!addedItems.isEmpty()) {
                        item.onMembersAdded(new ArrayList<>(addedItems));
                    }

                    if(!updatedItems.isEmpty()) {
                        item.onMembersChanged(new ArrayList<>(updatedItems));
                    }

                    if(!removedItems.isEmpty()) {
                        item.onMembersRemoved(new ArrayList<>(removedItems));
                    }
                }
            }
        });

        request.setRequestId(requestingUsersRequestId);
        request.setBinderId(binder.getBinderId());
        request.setSubscribe(true);
        request.putParam("property", "requesting_users");

        Log.d("BinderInteractor", "subscribeRequestingUsers(), req={}", request);
        requestClient.subscribe(request);
    }

    /**
     * Despite its name it starts, or restarts, the workflows subscription; the snapshot is ignored
     * and only updates reach handleWorkflowUpdate and workflowCallback.
     */
    @Override
    public void clearSession() {
        Log.d("BinderInteractor", "subscribeWorkflows: ");
        unsubscribeWorkflows();

        final ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        workflowRequestId = UUID.randomUUID().toString();
        requestClient.listen(workflowRequestId, new SubscribeCallback() {
            @Override
            public void onSnapshot(ApiResponse resp, String tid) {
            }

            @Override
            public void onUpdate(ApiResponse resp, String tid) {
                handleWorkflowUpdate(resp);
            }
        });

        request.setRequestId(workflowRequestId);
        request.setBinderId(binder.getBinderId());
        request.setSubscribe(true);
        request.putParam("property", "workflows");

        Log.i("BinderInteractor", "subscribeWorkflows(), req={}", request);
        requestClient.subscribe(request);
    }

    /**
     * Sends CREATE_WAITING_USER for the given binderId, not binder's own, with name and email only
     * when they are non-empty.
     */
    @Override
    public void updateProfile(String binderId, String name, String email, ResultCallback<Void> resultCallback) {
        final ApiRequest request = new ApiRequest("CREATE_WAITING_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binderId);

        if(!TextUtils.isEmpty(name)) {
            request.putParam("name", name);
        }

        if(!TextUtils.isEmpty(email)) {
            request.putParam("email", email);
        }

        Log.d("BinderInteractor", "createWaitingRoomUser() req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends UPDATE_BOARD with the given value as the board's name; null is sent as an empty
     * string.
     */
    @Override
    public void removeDevice(String name, ResultCallback<Void> resultCallback) {
        final ApiRequest request = new ApiRequest("UPDATE_BOARD");

        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());
        request.putParam("name", name == null ? "" : name);

        Log.i("BinderInteractor", "renameBinder(), req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends CREATE_WAITING_USER keyed by the meet_key param instead of a binder id, with name and
     * email only when non-empty.
     */
    @Override
    public void changePassword(String password, String name, String email, ResultCallback<Void> resultCallback) {
        final ApiRequest request = new ApiRequest("CREATE_WAITING_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.putParam("meet_key", password);

        if(!TextUtils.isEmpty(name)) {
            request.putParam("name", name);
        }

        if(!TextUtils.isEmpty(email)) {
            request.putParam("email", email);
        }

        Log.d("BinderInteractor", "createWaitingRoomUserWithSessionCode() req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends GET_RESOURCE_PUBLIC_URL for the resource and hands reporter the url, picture_url and
     * download_url values in that order; a success without data reports three nulls, and a null
     * resource returns without telling reporter.
     */
    @Override
    public void bindEvent(Attachment2 attachment2, Reporter reporter) {
        if (attachment2 == null) {
            Log.w("BinderInteractor", "fetchPublicViewUrl(), <resource> is null");
            return;
        }

        final ApiRequest request = new ApiRequest("GET_RESOURCE_PUBLIC_URL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());

        request.putParam("resource_id", attachment2.getId());
        // supress_feed is the server's key as spelled in the request, and the same key is used by
        // the other feed-suppressing calls in this class.
        request.putFlag("supress_feed", Boolean.TRUE);

        Log.i("BinderInteractor", "fetchPublicViewUrl(), req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.getStatus() == SUCCESS) {
                    String fileUrl = null;
                    String publicUrl = null;
                    String viewUrl = null;
                    ResponseData data = resp.getData();
                    if (data != null) {
                        fileUrl = data.getString("url");
                        publicUrl = data.getString("picture_url");
                        viewUrl = data.getString("download_url");
                    }

                    if(reporter != null) {
                        reporter.reportEvent(fileUrl, publicUrl, viewUrl);
                    }

                } else {
                    if(reporter != null) {
                        reporter.reportError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends one BOARD_INVITE for the user ids with access type 200 and email, SMS and
     * direct-invite flags; the response goes through receiveInviteMembersResult.
     */
    @Override
    public void updatePermissions(List<String> userIds, boolean emailOff, boolean smsOff, boolean inviteDirectly, ResultCallback<Void> resultCallback) {
        final ApiRequest request = new ApiRequest("BOARD_INVITE");

        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());

        if (requestClient.isGroupBoard(binder.getBinderId())) {
            request.setBoardScoped(true);
        }

        request.putParam("access_type", 200);
        request.putParam("user_ids", userIds);

        request.putFlag("email_off", emailOff);
        request.putFlag("sms_off", smsOff);
        request.putFlag("invite_directly", inviteDirectly);

        Log.d("BinderInteractor", "inviteMembers(), req={}", request);
        requestClient.send(request, (resp, tid) -> receiveInviteMembersResult(resultCallback, resp, tid));
    }

    /**
     * Sends DELETE_BOARD with the board id as object_id only; unlike deleteBinder the request's
     * own binder id is not set.
     */
    @Override
    public void fetchVersion(ResultCallback<Void> resultCallback) {
        final String rid = UUID.randomUUID().toString();

        final ApiRequest request = new ApiRequest("DELETE_BOARD");
        request.setRequestId(rid);
        request.putParam("object_id", binder.getBinderId());

        Log.i("BinderInteractor", "deleteBinder(), request={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String tid) {
                if (response.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                } else {
                    if (resultCallback != null) {
                        Log.e("BinderInteractor", "Error when delete binder: {}", response.getErrorMessage());
                        resultCallback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends BOARD_CREATE_TAG with one key/value object per entry whose key and value are both
     * non-empty; for example {a: "1", b: ""} sends only a. A JSONException ends the loop but the
     * objects built so far are still sent, and with none at all the tags param is left out.
     */
    @Override
    public void pushSettings(Map<String, String> settings, ResultCallback<Void> resultCallback) {
        ApiRequest request = new ApiRequest("BOARD_CREATE_TAG");
        request.setRequestId(UUID.randomUUID().toString());

        if (settings != null) {
            List<JSONObject> list1 = new ArrayList<>();
            Set<Map.Entry<String, String>> entries = settings.entrySet();

            try {
                for (Map.Entry<String, String> entry : entries) {
                    if (entry == null) {
                        continue;
                    }

                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (isNotEmpty(key) && isNotEmpty(value)) {
                        JSONObject object = new JSONObject();
                        object.put("key", key);
                        object.put("value", value);
                        list1.add(object);
                    }
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            if (!list1.isEmpty()) {
                request.putParam("tags", list1);
            }
        }

        request.setBinderId(binder.getBinderId());

        Log.i("BinderInteractor", "createTags(), req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.isSuccess()) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Replaces both the SyncListener and the TeamListener; a null argument clears that listener.
     */
    @Override
    public void registerListeners(SyncListener syncListener, TeamListener teamListener) {
        this.callback = syncListener;
        this.tagsCallback = teamListener;
    }

    /**
     * Sends CREATE_WORKFLOW with optional name and description and process_in_parallel always
     * true; the result is read from the Room by handleWorkflowCreated.
     */
    @Override
    public void fetchSubscription(String name, String description, ResultCallback<Workflow> resultCallback) {
        Log.d("BinderInteractor", "createWorkflow: name={}, description={}", name, description);

        final ApiRequest request = new ApiRequest("CREATE_WORKFLOW");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());

        if(!TextUtils.isEmpty(name)) {
            request.putParam("name", name);
        }

        if (!TextUtils.isEmpty(description)) {
            request.putParam("description", description);
        }

        request.putParam("process_in_parallel", Boolean.TRUE);
        request.putFlag("supress_feed", Boolean.TRUE);

        Log.d("BinderInteractor", "createWorkflow, req={}", request);
        requestClient.send(request, (resp, tid) -> handleWorkflowCreated(resultCallback, resp, tid));
    }

    /**
     * Picks between one combined invite and one invite per recipient: hosts and guests always send
     * one combined request; otherwise the org capabilities are fetched first and only a
     * has_board_owner_delegate of true splits the invite through sendInvitesSeparated.
     */
    @Override
    public void uploadAttachment(ChatSearchRequest invite, int accessType, String message, boolean emailOff, boolean inviteDirectly, boolean outOfOfficeBackup, ResultCallback<Void> resultCallback) {
        if(shouldFetchOwnerCap()) {
            fetchOwnerCap(new ResultCallback<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> results) {
                    Log.i("BinderInteractor", "fetchOwnerCap: completed");
                    // A successful capability fetch whose map lacks has_board_owner_delegate sends
                    // one combined request. fetchOwnerCap returns such a map when the response has
                    // no group_cap.
                    if (results != null && results.containsKey("has_board_owner_delegate")) {
                        boolean value = (boolean) results.get("has_board_owner_delegate");
                        Log.i("BinderInteractor", "fetchOwnerCap: value={}", value);
                        if(value) {
                            sendInvitesSeparated(invite, accessType, message, emailOff, inviteDirectly, outOfOfficeBackup, resultCallback);
                        } else {
                            sendInvitesDirect(invite, accessType, message, emailOff, inviteDirectly, outOfOfficeBackup, resultCallback);
                        }
                    } else {
                        sendInvitesDirect(invite, accessType, message, emailOff, inviteDirectly, outOfOfficeBackup, resultCallback);
                    }
                }

                @Override
                public void onError3(int code, String errorMessage) {
                    // A failed capability fetch still sends the combined invite, so resultCallback
                    // hears only the invite's result, not the capability error.
                    Log.e("BinderInteractor", "fetchOwnerCap: errorCode={}, message={}", code, errorMessage);
                    sendInvitesDirect(invite, accessType, message, emailOff, inviteDirectly, outOfOfficeBackup, resultCallback);
                }
            });

        } else {
            sendInvitesDirect(invite, accessType, message, emailOff, inviteDirectly, outOfOfficeBackup, resultCallback);
        }
    }

    /**
     * Sends UPDATE_REQUESTING_USER with the request's item id and the new status; user must be
     * non-null, and suppressFeed goes in as the supress_feed flag.
     */
    public void updateRequestingUserStatus(BinderMember user, int status, boolean suppressFeed, ResultCallback<Void> resultCallback) {
        final ApiRequest request = new ApiRequest("UPDATE_REQUESTING_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());

        request.putParam("requesting_user_item_id", user.getId());
        request.putParam("requesting_user_status", status);
        request.putFlag("supress_feed", suppressFeed);

        Log.d("BinderInteractor", "updateRequestingUserStatus(), req={}", request);
        requestClient.send(request, (response, tid) -> receiveRequestingUserStatusResult(resultCallback, response, tid));
    }

    /**
     * Sends PURE_FLOW_REQUEST_DELETE for the flow; on success it also posts a BoardEvent of type
     * 512 on the default EventBus, after resultCallback. A null flow fails with 404 before any
     * request.
     */
    @Override
    public void deleteTodo(Flow flow, ResultCallback<Void> resultCallback) {
        if (flow == null) {
            Log.w("BinderInteractor", "deleteTodo: cannot delete null to-do!");
            if(resultCallback != null) {
                resultCallback.onError3(404, "no to-do object");
            }
            return;
        }

        final ApiRequest request = new ApiRequest("PURE_FLOW_REQUEST_DELETE");
        request.setRequestId(UUID.randomUUID().toString());
        request.putParam("item_id", flow.getId());
        request.setBinderId(binder.getBinderId());

        // The sequence is read before sending, so the posted event carries the flow's sequence as
        // it was at call time.
        final long seq = flow.getSequence();
        Log.i("BinderInteractor", "deleteTodo(), req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }

                    EventBus.getDefault().post(BoardEvent.create(binder.getBinderId(), 512, seq));

                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Binds and subscribes the user binder's board through bindBinderById; a null user binder
     * fails with 404.
     */
    @Override
    public void fetchItemDetails(UserBinder udb, ResultCallback<BoardState> resultCallback) {
        if(udb == null) {
            if(resultCallback != null) {
                resultCallback.onError3(404, "No binder object");
            }
            return;
        }

        bindBinderById(udb.getBinderId(), null, null, resultCallback);
    }

    /**
     * Sends UPDATE_BOARD with the given value as the board's description; null becomes an empty
     * string.
     */
    @Override
    public void deleteFile(String descr, ResultCallback<Void> resultCallback) {
        String value = descr == null ? "" : descr;
        String rid = UUID.randomUUID().toString();

        final ApiRequest request = new ApiRequest("UPDATE_BOARD");
        request.setBinderId(binder.getBinderId());
        request.setRequestId(rid);
        request.putParam("description", value);

        Log.i("BinderInteractor", "updateDescription(), request={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String tid) {
                if (response.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                } else {
                    if (resultCallback != null) {
                        Log.e("BinderInteractor", "Error when delete binder: {}", response.getErrorMessage());
                        resultCallback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Builds a combined BOARD_INVITE like sendInvite2 but with an is_meet flag and without the
     * out-of-office param.
     */
    @Override
    public void sendInvite(List<String> emails, List<String> userIds, List<String> uniqueIds, List<String> teamIds, List<Map<String, Object>> crossOrgUniqueIds,
                           int accessType, String message, boolean emailOff, boolean inviteDirectly, boolean isMeet, ResultCallback<Void> resultCallback) {
        Log.i("BinderInteractor", "sendInvite()");
        final ApiRequest request = new ApiRequest("BOARD_INVITE");

        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());

        if (requestClient.isGroupBoard(binder.getBinderId())) {
            request.setBoardScoped(true);
        }

        request.putParam("access_type", accessType);

        if (emails != null && !emails.isEmpty()) {
            request.putParam("emails", emails);
        }

        if (userIds != null && !userIds.isEmpty()) {
            request.putParam("user_ids", userIds);
        }

        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            request.putParam("unique_ids", uniqueIds);
        }

        if (teamIds != null && !teamIds.isEmpty()) {
            request.putParam("team_ids", teamIds);
        }

        if (!isEmpty(message)) {
            request.putParam("message", message);
        }

        if (crossOrgUniqueIds != null && !crossOrgUniqueIds.isEmpty()) {
            request.putParam("cross_org_unique_ids", crossOrgUniqueIds);
        }

        request.putFlag("email_off", emailOff);
        request.putFlag("invite_directly", inviteDirectly);
        request.putFlag("is_meet", isMeet);

        Log.i("BinderInteractor", "sendInvite(), request={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Starts, or restarts, the members subscription; exclude is passed as the filter to both the
     * snapshot and update handlers, so type-100 members stay out of both.
     */
    @Override
    public void fetchActiveUsers(boolean exclude, ResultCallback<List<BinderMember>> resultCallback) {
        unsubscribeMembers();

        final ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        membersRequestId = UUID.randomUUID().toString();
        requestClient.listen(membersRequestId, new SubscribeCallback() {
            @Override
            public void onSnapshot(ApiResponse response, String tid) {
                handleMembersResponse2(response, resultCallback, exclude);
            }

            @Override
            public void onUpdate(ApiResponse response, String tid) {
                handleMembersUpdate2(response, exclude);
            }
        });

        request.setRequestId(membersRequestId);
        request.setBinderId(binder.getBinderId());
        request.setSubscribe(true);
        request.putParam("property", "users");

        Log.i("BinderInteractor", "subscribeMembers(), req={}", request);
        requestClient.subscribe(request);
    }

    /**
     * Returns a new list at once and lets appendUsers add the members when the RETRIEVE_LIST
     * response arrives; membersById is not touched.
     */
    @Override
    public List<BinderMember> getCachedUsers() {
        final List<BinderMember> result = new ArrayList<>();

        final ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());
        request.putParam("property", "users");

        Log.i("BinderInteractor", "retrieveMembers(), req={}", request);
        requestClient.send(request, (resp, tid) -> appendUsers(result, resp, tid));

        return result;
    }

    /**
     * Sends BOARD_CREATE_OR_UPDATE_TAG; unlike pushSettings only the key must be non-empty, so {a:
     * ""} still sends a tag for a, while an entry with an empty key is dropped.
     */
    @Override
    public void saveSettings(Map<String, String> settings, ResultCallback<Void> resultCallback) {
        final ApiRequest request = new ApiRequest("BOARD_CREATE_OR_UPDATE_TAG");
        request.setRequestId(UUID.randomUUID().toString());

        if (settings != null) {
            List<JSONObject> list = new ArrayList<>();
            Set<Map.Entry<String, String>> entries = settings.entrySet();

            try {
                for (Map.Entry<String, String> entry : entries) {
                    if (entry == null) {
                        continue;
                    }

                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (isNotEmpty(key)) {
                        JSONObject tag = new JSONObject();
                        tag.put("key", key);
                        tag.put("value", value);
                        list.add(tag);
                    }
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            if (!list.isEmpty()) {
                request.putParam("tags", list);
            }
        }

        request.setBinderId(binder.getBinderId());

        Log.i("BinderInteractor", "createUniqueTags(), req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.isSuccess()) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * One-shot teams retrieval; it goes through handleTeamsResponse2, so it also clears and
     * rebuilds teamsById. A missing binder returns without calling resultCallback.
     */
    @Override
    public void fetchFriends(ResultCallback<List<BinderMember>> resultCallback) {
        if (binder == null) {
            Log.w("BinderInteractor", "retrieveTeams(), <mBinder> cannot be null!");
            return;
        }

        final ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());
        request.putParam("property", "teams");

        Log.i("BinderInteractor", "retrieveTeams(), req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                handleTeamsResponse2(resp, resultCallback);
            }
        });
    }

    /**
     * Sends BOARD_COPY_RESOURCE to copy the resource into the other board, into the folder and
     * under the new name when given; a null resource or target board returns without calling
     * resultCallback.
     */
    @Override
    public void shareEvent(Attachment2 resource, UserBinder userBinder, Attachment folder, String newFileName, ResultCallback<Void> resultCallback) {
        if (resource == null || userBinder == null) {
            Log.w("BinderInteractor", "copyResource(), <resource> or <binder> cannot be null");
            return;
        }

        final ApiRequest request = new ApiRequest("BOARD_COPY_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());

        request.putParam("resource_id", resource.getId());
        request.putParam("to_board_id", userBinder.getBinderId());

        if (folder != null) {
            request.putParam("to_folder_id", folder.getId());
        }

        if (!TextUtils.isEmpty(newFileName)) {
            request.putParam("new_file_name", newFileName);
        }

        Log.i("BinderInteractor", "copyResource(), req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends BOARD_EXPEL_USER for one member's id; member must be non-null.
     */
    @Override
    public void removeUser(BinderMember member, ResultCallback<Void> resultCallback) {
        final ApiRequest request = new ApiRequest("BOARD_EXPEL_USER");

        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());
        request.putParam("user_id", member.getId());

        Log.i("BinderInteractor", "removeMember(), req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Members subscription without filtering; see fetchActiveUsers.
     */
    @Override
    public void fetchOnlineUsers(ResultCallback<List<BinderMember>> resultCallback) {
        fetchActiveUsers(false, resultCallback);
    }

    /**
     * Sends BOARD_EXPEL_USER for several user and team ids; empty or null lists are left out, so
     * with both empty the request carries neither.
     */
    @Override
    public void updateMembers(List<String> userIds, List<String> teamIds, ResultCallback<Void> resultCallback) {
        final ApiRequest request = new ApiRequest("BOARD_EXPEL_USER");

        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());

        if(userIds != null && !userIds.isEmpty()) {
            request.putParam("user_ids", userIds);
        }

        if(teamIds != null && !teamIds.isEmpty()) {
            request.putParam("team_ids", teamIds);
        }

        Log.i("BinderInteractor", "removeMember(), req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * For a user board whose vendor service type is 1 the answer comes from the Room's vendor
     * recording type, true unless it is "none"; otherwise the client is queried for auto_recording
     * on this board.
     */
    @Override
    public boolean isOnline() {
        final UserBinder userBoard = binder.getUserBoard();
        if(userBoard != null && userBoard.getVendorServiceType() == 1) {
            return !TextUtils.equals(binder.getVendorRecordingType(), "none");
        }

        return requestClient.queryBoolean(binder.getBinderId(), "","auto_recording");
    }

    /**
     * Sends SUBMIT_SIGNED_SIGNATURE_ELEMENTS for the file; on success, a file whose isDeclined is
     * true also posts a BoardEvent of type 511. file must be a Document2 at runtime, as the
     * response handler casts it, and a null file returns without a callback.
     */
    @Override
    public void sendInvitation(BinderFile file, String jwt, ResultCallback<Void> resultCallback) {
        if (file == null) {
            Log.w("BinderInteractor", "submitSignatureFile: < file> cannot be null!");
            return;
        }

        final ApiRequest request = new ApiRequest("SUBMIT_SIGNED_SIGNATURE_ELEMENTS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(file.getId());
        request.setBinderId(binder.getBinderId());

        if (!TextUtils.isEmpty(jwt)) {
            request.putParam("jwt", jwt);
        }

        Log.i("BinderInteractor", "submitSignatureFile: req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.getStatus() == SUCCESS) {
                    if (resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }

                    if (((Document2) file).isDeclined()) {
                        EventBus.getDefault().post(BoardEvent.create(binder.getBinderId(), 511, file.getSequence()));
                    }

                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends UPDATE_WAITING_USER with the ids of all given participants and one status for all of
     * them; meetUsers must be non-null.
     */
    @Override
    public void uploadPages(List<SessionParticipant> meetUsers, WaitingStatus status, ResultCallback<Void> resultCallback) {
        List<String> users = new ArrayList<>(meetUsers.size());
        for(SessionParticipant htcUser : meetUsers) {
            users.add(htcUser.getId());
        }

        final ApiRequest request = new ApiRequest("UPDATE_WAITING_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());

        request.putParam("waiting_user_status", status.getValue());
        request.putParam("waiting_users", users);

        Log.d("BinderInteractor", "setWaitingRoomUserStatus: req={}", request);
        requestClient.send(request, (resp, tid) -> receiveWaitingUserStatusResult(resultCallback, resp, tid));
    }

    /**
     * Same as uploadAttachment with outOfOfficeBackup false.
     */
    @Override
    public void uploadFile(ChatSearchRequest req, int accessType, String message, boolean emailOff, boolean inviteDirectly, ResultCallback<Void> resultCallback) {
        uploadAttachment(req, accessType, message, emailOff, inviteDirectly, false, resultCallback);
    }

    /**
     * Builds an Attachment2 for each non-empty id of the meeting's recorded resources and returns
     * the first whose sequence equals the argument, or null when none does.
     */
    @Override
    public Attachment2 findEvent(long sequence) {
        List<String> ids = requestClient.queryList(binder.getBinderId(), "", "meet_record_all_resources");
        if (ids != null) {
            for (String id : ids) {
                if (isEmpty(id)) {
                    continue;
                }
                Attachment2 res = new Attachment2();
                res.setId(id);
                res.setBinderId(binder.getBinderId());
                if (res.getSequence() == sequence) {
                    return res;
                }
            }
        }

        return null;
    }

    /**
     * Same as uploadFile with inviteDirectly false.
     */
    @Override
    public void downloadFile(ChatSearchRequest req, int accessType, String message, boolean emailOff, ResultCallback<Void> resultCallback) {
        uploadFile(req, accessType, message, emailOff, false, resultCallback);
    }

    @Override
    public void setItemsListener(ItemsListener listener) {
        this.transactionsCallback = listener;
    }

    /**
     * Sends REORDER_SIGNATURE_SIGNEE with the signee ids in the order given; an empty list or a
     * null file returns without a callback.
     */
    public void reorderSignees(List<? extends Item> signees, final BinderFile file, ResultCallback<Void> resultCallback) {
        if (signees == null || signees.isEmpty()) {
            Log.w("BinderInteractor", "reorderSignees: <signees> cannot be empty!");
            return;
        }

        if (file == null) {
            Log.w("BinderInteractor", "reorderSignees: < file> cannot be null!");
            return;
        }

        final ApiRequest request = new ApiRequest("REORDER_SIGNATURE_SIGNEE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(file.getId());
        request.setBinderId(binder.getBinderId());

        List<String> signeeIds = new ArrayList<>();
        for(Item signee : signees) {
            signeeIds.add(signee.getId());
        }
        request.putParam("signees", signeeIds);

        Log.i("BinderInteractor", "reorderSignees: req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Goes through registerListeners with a null TeamListener, so it also removes any tags
     * listener set before.
     */
    @Override
    public void addListener(SyncListener syncListener) {
        this.registerListeners(syncListener, null);
    }

    /**
     * Starts, or restarts, the waiting-room subscription for the given binderId rather than
     * binder's own id; the snapshot goes to resultCallback and later changes to
     * waitingUsersCallback.
     */
    @Override
    public void fetchPages(String binderId, ResultCallback<List<SessionParticipant>> resultCallback) {
        unsubscribeWaitingUsers();

        final ApiRequest request = new ApiRequest("RETRIEVE_LIST");

        waitingUsersRequestId = UUID.randomUUID().toString();
        requestClient.listen(waitingUsersRequestId, new SubscribeCallback() {
            @Override
            public void onSnapshot(ApiResponse resp, String tid) {
                handleWaitingUsersResponse2(binderId, resp, resultCallback);
            }

            @Override
            public void onUpdate(ApiResponse resp, String tid) {
                handleWaitingUsersUpdate2(binderId, resp);
            }
        });

        request.setRequestId(waitingUsersRequestId);
        request.setBinderId(binderId);
        request.setSubscribe(true);
        request.putParam("property", "waiting_users");

        Log.d("BinderInteractor", "subscribeWaitingRoomUsers(), req={}", request);
        requestClient.subscribe(request);
    }

    /**
     * Sends UPDATE_BOARD with both name and description; a null description becomes an empty
     * string while the name is sent as given.
     */
    @Override
    public void login(String title, String description, ResultCallback<Void> resultCallback) {
        Log.d("BinderInteractor", "update: title={}, description={}", title, description);

        final ApiRequest request = new ApiRequest("UPDATE_BOARD");

        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());
        request.putParam("name", title);
        request.putParam("description", description == null ? "" : description);

        Log.i("BinderInteractor", "update(), req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends TRANSFER_ACTIONS to move one user's actions on this board to another.
     */
    @Override
    public void linkAccount(String oldUserId, String newUserId, ResultCallback<Void> resultCallback) {
        final ApiRequest request = new ApiRequest("TRANSFER_ACTIONS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());

        request.putParam("from_user", oldUserId);
        request.putParam("to_user", newUserId);

        Log.d("BinderInteractor", "reassignActions(), req={}", request);
        requestClient.send(request, (resp, tid) -> handleReassignResult(resultCallback, resp, tid));
    }

    /**
     * Sends DELETE_BOARD_SIGNATURE for the file; on success it posts a BoardEvent of type 509 with
     * the sequence captured before sending. A null file returns without a callback.
     */
    @Override
    public void cancelInvitation(BinderFile file, ResultCallback<Void> resultCallback) {
        if (file == null) {
            Log.w("BinderInteractor", "deleteSignatureFile: < file> cannot be null!");
            return;
        }

        final ApiRequest request = new ApiRequest("DELETE_BOARD_SIGNATURE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());

        request.putParam("signature_id", file.getId());
        final long seq = file.getSequence();

        Log.i("BinderInteractor", "deleteSignatureFile: req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }

                    EventBus.getDefault().post(BoardEvent.create(binder.getBinderId(), 509, seq));

                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Despite its name it sets the team listener, replacing any earlier one.
     */
    @Override
    public void removeListener(UserListener listener) {
        this.teamsCallback = listener;
    }

    /** The sync listener (see addListener). */
    public void addSyncListener(SyncListener syncListener) {
        addListener(syncListener);
    }

    /** Told of users added, changed or removed. */
    public void addUserListener(UserListener listener) {
        // Same effect as removeListener: replaces the listener handleTeamsUpdate3 tells.
        this.teamsCallback = listener;
    }

    /**
     * Asks the server which item sits at a sequence and builds an object of the class chosen by
     * type; the binder id also goes in as client_uuid. An unknown type or a missing item_id still
     * succeeds, with null.
     */
    @Override
    public void fetchPage(String type, long sequence, ResultCallback<Item> resultCallback) {
        final ApiRequest request = new ApiRequest("QUERY_OBJECT_BY_SEQUENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());
        request.putParam("type", type);
        request.putParam("sequence", sequence);
        request.putParam("client_uuid", binder.getBinderId());

        Log.i("BinderInteractor", "fetchEntityBySequence: req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.getStatus() == SUCCESS) {
                    Item item = null;
                    ResponseData data = resp.getData();
                    if (data != null) {
                        String id = data.getString("item_id");
                        if (!TextUtils.isEmpty(id)) {
                            if ("feed".equals(type)) {
                                item = new Feed();

                            } else if ("page".equals(type)) {
                                item = new Page();

                            } else if ("todo".equals(type)) {
                                final String todoType = requestClient.queryString(binder.getBinderId(), id, "todo_type");
                                item = TodoFactory.create(todoType);

                            } else if ("flow".equals(type)) {
                                item = new Flow();

                            } else if ("file".equals(type)) {
                                item = new BinderFile();

                            } else if ("signature".equals(type)) {
                                item = new Document2();

                            } else if ("transaction".equals(type)) {
                                item = new Transaction();
                            }

                            if(item != null) {
                                item.setId(id);
                                item.setBinderId(binder.getBinderId());
                            }
                        }
                    }

                    if(resultCallback != null) {
                        resultCallback.onSuccess(item);
                    }

                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends DELETE_WAITING_USER for the given binderId, not binder's own.
     */
    @Override
    public void deleteBoard(String binderId, ResultCallback<Void> resultCallback) {
        final ApiRequest request = new ApiRequest("DELETE_WAITING_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binderId);

        Log.d("BinderInteractor", "leaveWaitingRoom: req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Starts, or restarts, the tags subscription: the snapshot merges into tagsById and goes to
     * resultCallback, later changes go to tagsCallback; a missing binder returns without a
     * callback.
     */
    @Override
    public void fetchTeams(ResultCallback<List<KeyValue>> resultCallback) {
        if (binder == null) {
            Log.w("BinderInteractor", "subscribeTags: <mBinder> cannot be null!");
            return;
        }

        unsubscribeTags();
        tagsRequestId = UUID.randomUUID().toString();

        requestClient.listen(tagsRequestId, new SubscribeCallback() {
            @Override
            public void onSnapshot(ApiResponse resp, String s) {
                handleTagsResponse(resp, resultCallback);
            }

            @Override
            public void onUpdate(ApiResponse resp, String s) {
                handleTagsUpdate(resp);
            }
        });

        final ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setSubscribe(true);
        request.setRequestId(tagsRequestId);
        request.setBinderId(binder.getBinderId());
        request.putParam("property", "tags");

        Log.d("BinderInteractor", "subscribeTags: req={}", request);
        requestClient.subscribe(request);
    }

    /**
     * One-shot tags retrieval; the returned list is filled by appendTags when the response
     * arrives, and tagsById is left alone.
     */
    public List<KeyValue> retrieveTags() {
        ArrayList<KeyValue> result = new ArrayList<>();

        final ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());
        request.putParam("property", "tags");

        Log.d("BinderInteractor", "retrieveTags, req={}", request);
        requestClient.send(request, (resp, tid) -> appendTags(result, resp, tid));

        return result;
    }

    /**
     * One-shot transactions retrieval through handleTransactionsResponse, so it also adds to
     * transactionsById.
     */
    public void retrieveTransactions2(ResultCallback<List<Transaction>> resultCallback) {
        final ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());
        request.putParam("property", "transactions");

        Log.i("BinderInteractor", "retrieveTransactions(), req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                handleTransactionsResponse(resp, resultCallback);
            }
        });
    }

    /**
     * Ends every subscription, the board one first since only it sends a request to the server;
     * only boardState, the SyncListener and the waiting-users listener are cleared, while the
     * other listeners and all caches stay.
     */
    @Override
    public void disconnect() {
        unsubscribeBoard();
        unsubscribeRequestingUsers();
        unsubscribeMembers();
        unsubscribeTeams();
        unsubscribeTags();
        unsubscribeWaitingUsers();
        unsubscribeTransactions();
        unsubscribeWorkflows();

        boardState = null;
        callback = null;
        waitingUsersCallback = null;
    }

    /**
     * Sends RENEW_WORKSPACE_ID, with the url only when non-empty; the callback gets the
     * workspace_id of the response, possibly null.
     */
    @Override
    public void fetchToken(String url, ResultCallback<String> resultCallback) {
        final ApiRequest request = new ApiRequest("RENEW_WORKSPACE_ID");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());

        if (!TextUtils.isEmpty(url)) {
            request.putParam("url", url);
        }

        Log.d("BinderInteractor", "renewWorkspaceId, req={}", request);
        requestClient.send(request, (resp, tid) -> handleWorkspaceIdResult(resultCallback, resp, tid));
    }

    /**
     * Sends CREATE_BOARD_VIEW_TOKEN with both booleans as given; handleViewTokenCreated turns the
     * returned id into a ShareLink.
     */
    public void createViewToken2(boolean isShareToken, boolean memberOnly, ResultCallback<ShareLink> resultCallback) {
        final ApiRequest request = new ApiRequest("CREATE_BOARD_VIEW_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());

        request.putParam("is_share_token", isShareToken);
        request.putParam("member_only", memberOnly);
        request.putFlag("supress_feed", Boolean.TRUE);

        Log.d("BinderInteractor", "createViewToken(), req={}", request);
        requestClient.send(request, (resp, tid) -> handleViewTokenCreated(resultCallback, resp, tid));
    }

    /**
     * Base object type 0 means the param is left out of the request.
     */
    @Override
    public void loadBoard(Item item, ResultCallback<Flow> resultCallback) {
        loadPageAt(item, 0, resultCallback);
    }

    /**
     * Sends GET_FLOW_FROM_ITEMOBJECT for the item and builds a Flow from the returned flow_id; an
     * empty id still succeeds, with null, and a null item fails with 404 before sending.
     */
    @Override
    public void loadPageAt(Item item, int baseObjectType, ResultCallback<Flow> resultCallback) {
        Log.i("BinderInteractor", "fetchFlow: entity={}", item);
        if (item == null) {
            Log.w("BinderInteractor", "fetchFlow: no entity!");
            if(resultCallback != null) {
                resultCallback.onError3(404, "no item object");
            }
            return;
        }

        final ApiRequest request = new ApiRequest("GET_FLOW_FROM_ITEMOBJECT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());
        request.putParam("item_id", item.getId());

        if (baseObjectType != 0) {
            request.putParam("base_object_type", baseObjectType);
        }

        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                Log.i("BinderInteractor", "fetchFlow: response={}", resp);
                if (resp.getStatus() == SUCCESS) {
                    ResponseData data = resp.getData();
                    Flow flow = null;
                    if (data != null) {
                        String flowId = data.getString("flow_id");
                        if (!isEmpty(flowId)) {
                            flow = new Flow();
                            flow.setId(flowId);
                            flow.setBinderId(binder.getBinderId());
                        }
                    }

                    if(resultCallback != null) {
                        resultCallback.onSuccess(flow);
                    }

                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends QUERY_RSVP_STATUS and maps each user_id to its rsvp_status; a later entry with the
     * same user id overwrites the earlier one, and missing data succeeds with an empty map.
     * resultCallback must be non-null.
     */
    @Override
    public void queryStatistics(UserBinder userBinder, List<String> userIds, boolean ignoreDismiss, ResultCallback<Map<String, Integer>> resultCallback) {
        final ApiRequest request = new ApiRequest("QUERY_RSVP_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());
        request.putParam("ignore_dismiss", ignoreDismiss);
        request.putParam("user_ids", userIds);

        if (userBinder != null) {
            request.putParam("userboard_id", userBinder.getId());
        }

        Log.d("BinderInteractor", "retrieveMembersRSVPStatus(), req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                Log.d("BinderInteractor", "retrieveMembersRSVPStatus(), resp={}", resp);

                if (!resp.isSuccess()) {
                    resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    return;
                }

                ResponseData data = resp.getData();
                if (data == null) {
                    resultCallback.onSuccess(Collections.emptyMap());
                    return;
                }

                List<ResponseData> statuses = data.getList("rsvps");
                if (statuses == null) {
                    resultCallback.onSuccess(Collections.emptyMap());
                    return;
                }

                Map<String, Integer> map = new ArrayMap<>(statuses.size());
                for (ResponseData status : statuses) {
                    map.put(status.getString("user_id"), status.getInt("rsvp_status"));
                }

                resultCallback.onSuccess(map);
            }
        });
    }

    /**
     * One-shot member retrieval through handleMembersResponse2, so it also clears and refills
     * membersById, the cache the live member updates work on; a missing binder returns without a
     * callback.
     */
    @Override
    public void fetchFilteredUsers(boolean isOn, ResultCallback<List<BinderMember>> resultCallback) {
        if(binder == null) {
            Log.w("BinderInteractor", "retrieveMembers(), <mBinder> cannot be null!");
            return;
        }

        final ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());
        request.putParam("property", "users");

        Log.i("BinderInteractor", "retrieveMembers(), req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                handleMembersResponse2(resp, resultCallback, isOn);
            }
        });
    }

    /**
     * Starts, or restarts, the transactions subscription; the snapshot goes to resultCallback and
     * changes to transactionsCallback.
     */
    @Override
    public void fetchRecentItems(ResultCallback<List<Transaction>> resultCallback) {
        unsubscribeTransactions();

        final ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        transactionsRequestId = UUID.randomUUID().toString();
        requestClient.listen(transactionsRequestId, new SubscribeCallback() {
            @Override
            public void onSnapshot(ApiResponse resp, String tid) {
                handleTransactionsResponse(resp, resultCallback);
            }

            @Override
            public void onUpdate(ApiResponse resp, String tid) {
                handleTransactionsUpdate(resp);
            }
        });

        request.setRequestId(transactionsRequestId);
        request.setBinderId(binder.getBinderId());
        request.setSubscribe(true);
        request.putParam("property", "transactions");

        Log.i("BinderInteractor", "subscribeTransactions(), req={}", request);
        requestClient.subscribe(request);
    }

    /**
     * Like fetchPages for this board, except the binder id is read again each time a response
     * arrives.
     */
    @Override
    public void fetchAllPages(ResultCallback<List<SessionParticipant>> resultCallback) {
        unsubscribeWaitingUsers();

        final ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        waitingUsersRequestId = UUID.randomUUID().toString();
        requestClient.listen(waitingUsersRequestId, new SubscribeCallback() {
            @Override
            public void onSnapshot(ApiResponse resp, String tid) {
                handleWaitingUsersResponse2(binder.getBinderId(), resp, resultCallback);
            }

            @Override
            public void onUpdate(ApiResponse resp, String tid) {
                handleWaitingUsersUpdate2(binder.getBinderId(), resp);
            }
        });

        request.setRequestId(waitingUsersRequestId);
        request.setBinderId(binder.getBinderId());
        request.setSubscribe(true);
        request.putParam("property", "waiting_users");

        Log.i("BinderInteractor", "subscribeRoomUsers(), req={}", request);
        requestClient.subscribe(request);
    }

    /**
     * Sets the listener handleWaitingUsersUpdate2 tells; disconnect clears it.
     */
    @Override
    public void setSessionListener(PageListener listener) {
        waitingUsersCallback = listener;
    }

    @Override
    public void setNotifications(boolean enabled) {
        // Passed straight to the client for this board; no request or callback is involved here.
        requestClient.setBoardNotifications(binder.getBinderId(), enabled);
    }

    /**
     * Sends EMAIL_RESOURCE_PUBLIC_URL to the given addresses with an optional message; a null
     * resource or an empty address list returns without calling resultCallback.
     */
    @Override
    public void updateEvent(Attachment2 resource, List<String> emails, String message, ResultCallback<Void> resultCallback) {
        if (resource == null) {
            Log.w("BinderInteractor", "emailPublicViewUrl(), no resource!");
            return;
        }

        if (emails == null || emails.isEmpty()) {
            Log.w("BinderInteractor", "emailPublicViewUrl(), <emails> cannot be empty!");
            return;
        }

        final ApiRequest request = new ApiRequest("EMAIL_RESOURCE_PUBLIC_URL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());

        request.putParam("resource_id", resource.getId());
        request.putParam("emails", emails);

        if (isNotEmpty(message)) {
            request.putParam("message", message);
        }

        Log.i("BinderInteractor", "emailPublicViewUrl(), req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends UPDATE_BOARD_VIEW_TOKEN for several tokens at once with one member_only value.
     */
    public void updateViewToken2(List<String> tokenIds, boolean memberOnly, ResultCallback<Void> resultCallback) {
        final ApiRequest request = new ApiRequest("UPDATE_BOARD_VIEW_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());

        request.putParam("view_token_item_ids", tokenIds);
        request.putParam("member_only", memberOnly);
        request.putFlag("supress_feed", Boolean.TRUE);

        Log.d("BinderInteractor", "updateViewToken(), req={}", request);
        requestClient.send(request, (resp, tid) -> receiveViewTokenUpdateResult(resultCallback, resp, tid));
    }

    /**
     * The request's binder id is the current user's id and the board goes in as the board_id
     * param, read from binder.getBoardId().
     */
    public void updateDismissedTime2(long dismissedTime, ResultCallback<Void> resultCallback) {
        final ApiRequest request = new ApiRequest("DISMISS_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(requestClient.getUserId());

        request.putParam("board_id", binder.getBoardId());
        request.putParam("dismissed_time", dismissedTime);

        Log.d("BinderInteractor", "updateDismissedTime(), request={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                Log.d("BinderInteractor", "updateDismissedTime(), response={}", resp);

                if (resp.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                } else {
                    if (resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Returns a new list at once; appendRequestingUsers adds the requesting users when the
     * response arrives.
     */
    @Override
    public List<BinderMember> getPendingUsers() {
        final List<BinderMember> result = new ArrayList<>();

        final ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());
        request.putParam("property", "requesting_users");

        Log.d("BinderInteractor", "retrieveRequestingUsers(), req={}", request);
        requestClient.send(request, (resp, tid) -> appendRequestingUsers(result, resp, tid));

        return result;
    }

    /**
     * Returns a new list that appendViewTokens fills with ShareLinks when the response arrives.
     */
    public List<ShareLink> retrieveViewTokens() {
        final List<ShareLink> result = new ArrayList<>();

        final ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());
        request.putParam("property", "view_tokens");

        Log.d("BinderInteractor", "retrieveViewTokens(), req={}", request);
        requestClient.send(request, (resp, tid) -> appendViewTokens(result, resp, tid));

        return result;
    }

    /**
     * Sends INVITE_REQUESTING_USER; here supress_feed is put as a param, not as a flag.
     */
    public void inviteRequestingUser2(BinderMember user, boolean inviteAsClient, ResultCallback<BinderUpdate> resultCallback) {
        final ApiRequest request = new ApiRequest("INVITE_REQUESTING_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());

        request.putParam("requesting_user_item_id", user.getId());
        request.putParam("invite_as_client", inviteAsClient);
        request.putParam("supress_feed", Boolean.TRUE);

        Log.d("BinderInteractor", "inviteRequestingUser(), req={}", request);
        requestClient.send(request, (resp, tid) -> receiveInviteRequestingUserResult(resultCallback, resp, tid));
    }

    /**
     * Sends SET_FEED_UNREAD by feed sequence; the operation is also set explicitly on the request,
     * and feed must be non-null.
     */
    @Override
    public void setFeedUnread(Feed feed, ResultCallback<Void> resultCallback) {
        final ApiRequest request = new ApiRequest("SET_FEED_UNREAD");

        request.setRequestId(UUID.randomUUID().toString());
        request.setOperation("SET_FEED_UNREAD");
        request.putParam("feed_sequence", feed.getFeedSequence());
        request.setBinderId(binder.getBinderId());

        Log.i("BinderInteractor", "setFeedUnread(), req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String tid) {
                if (response.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends RESEND_INVITATION_EMAIL_SMS for a user with the given type value.
     */
    @Override
    public void renameItem(String userId, String type, ResultCallback<Void> resultCallback) {
        Log.i("BinderInteractor", "resendInvitation()");
        final String requestId = UUID.randomUUID().toString();

        final ApiRequest request = new ApiRequest("RESEND_INVITATION_EMAIL_SMS");
        request.setRequestId(requestId);
        request.setBinderId(binder.getBinderId());

        request.putParam("user_id", userId);
        request.putParam("type", type);

        Log.i("BinderInteractor", "resendInvitation(), request={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String tid) {
                Log.i("BinderInteractor", "resendInvitation(), response={}", response);

                if (response.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends DECLINE_SIGNATURE_ELEMENTS with an optional message; on success it posts a BoardEvent
     * of type 510 with the file's sequence. A null file returns without a callback.
     */
    @Override
    public void acceptInvitation(BinderFile file, String msg, ResultCallback<Void> resultCallback) {
        if (file == null) {
            Log.w("BinderInteractor", "declineSignatureFile: < file> cannot be null!");
            return;
        }

        final ApiRequest request = new ApiRequest("DECLINE_SIGNATURE_ELEMENTS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(file.getId());
        request.setBinderId(binder.getBinderId());

        if (!isEmpty(msg)) {
            request.putParam("message", msg);
        }

        Log.i("BinderInteractor", "declineSignatureFile: req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String tid) {
                if (response.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }

                    EventBus.getDefault().post(BoardEvent.create(binder.getBinderId(), 510, file.getSequence()));

                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends FEED_GET_READ_STATUS and lists who read the feed item; members whose digest email is
     * enabled are left out. A null feed fails with 404 before sending.
     */
    @Override
    public void searchUsers(Feed feed, ResultCallback<List<Member>> resultCallback) {
        if (feed == null) {
            Log.w("BinderInteractor", "fetchFeedStatus: no feed object");
            if(resultCallback != null) {
                resultCallback.onError3(404, "no feed object");
            }
            return;
        }

        final ApiRequest request = new ApiRequest("FEED_GET_READ_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());
        request.setItemId(feed.getId());

        Log.i("BinderInteractor", "fetchFeedStatus: req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.getStatus() == SUCCESS) {
                    List<Member> list = new ArrayList<>();
                    ResponseData data = resp.getData();
                    if (data != null) {
                        final List<ResponseData> statuses = data.getList("members");
                        if (statuses != null && statuses.size() > 0) {
                            for (int i = 0; i < statuses.size(); i++) {
                                BinderMember user = new BinderMember();
                                user.setId(statuses.get(i).getString("boarduser_id"));
                                user.setBinderId(binder.getBinderId());
                                if (!user.isDigestEmailEnabled()) {
                                    Member status = new Member();
                                    status.user = user;
                                    // The timestamp arrives as a string and is parsed to a long
                                    // here; is_exact_time becomes the active flag.
                                    String ts = statuses.get(i).getString("timestamp");
                                    status.joinTime = Long.parseLong(ts);
                                    status.active = statuses.get(i).getBoolean("is_exact_time");
                                    list.add(status);
                                }
                            }
                        }
                    }

                    if(resultCallback != null) {
                        resultCallback.onSuccess(list);
                    }

                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends RESET_INVITE_CODE; the callback gets the new invite_code, or null when the response
     * has none.
     */
    @Override
    public void fetchServerTime(ResultCallback<String> resultCallback) {
        final ApiRequest request = new ApiRequest("RESET_INVITE_CODE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());

        Log.d("BinderInteractor", "resetInviteCode, req={}", request);
        requestClient.send(request, (resp, tid) -> handleInviteCodeResult(resultCallback, resp, tid));
    }

    /**
     * Sends ACD_SR_UPDATE_REQUEST with the board as a board_id param rather than as the request's
     * binder id; name and description only when non-empty.
     */
    @Override
    public void submitReport(int status, String name, String description, ResultCallback<Void> resultCallback) {
        final ApiRequest request = new ApiRequest("ACD_SR_UPDATE_REQUEST");
        request.setRequestId(UUID.randomUUID().toString());

        if(!TextUtils.isEmpty(name)) {
            request.putParam("name", name);
        }

        if(!TextUtils.isEmpty(description)) {
            request.putParam("description", description);
        }

        request.putParam("status", status);
        request.putParam("board_id", binder.getBinderId());

        Log.i("BinderInteractor", "updateACDRequest(), req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String tid) {
                if (response.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Fetches the capabilities of the board's org: the org id comes from the owner when the owner
     * has an id, otherwise from the members, and without an org id it fails with 404 "No binder
     * owner" without sending.
     */
    @Override
    public void fetchOwnerCap(ResultCallback<Map<String, Object>> resultCallback) {
        if(binder == null) {
            Log.w("BinderInteractor", "fetchOwnerCap: no binder object");
            if(resultCallback != null) {
                resultCallback.onError3(404, "No binder object");
            }
            return;
        }

        String orgId = null;
        final BinderMember owner = binder.getOwner();
        if (owner != null && !TextUtils.isEmpty(owner.getId())) {
            orgId = owner.getUserGroupId();

        } else {
            // Collects the distinct group ids of the users from binder.getUsers(true), a null id
            // counting as "". For example groups g1 and g1 give g1; g1 and g2 give no org id; all
            // null gives "", which also counts as none.
            List<String> groups = new ArrayList<>();
            List<BinderMember> users = binder.getUsers(true);
            if(users != null) {
                for (BinderMember u : users) {
                    String groupId = u.getUserGroupId();
                    if (groupId == null) {
                        groupId = "";
                    }
                    if (!groups.contains(groupId)) {
                        groups.add(groupId);
                    }
                }
            }

            if (groups.size() == 1) {
                orgId = groups.get(0);
            }
        }
        Log.i("BinderInteractor", "fetchOwnerCap: orgId={}", orgId);

        if (!isEmpty(orgId)) {
            final Map<String, Object> settings = new HashMap<>();
            String rid = UUID.randomUUID().toString();

            final ApiRequest request = new ApiRequest("GET_ORG_GROUP_CAP");
            request.setRequestId(rid);
            // The capability request uses the current user's id as its binder id; the org goes in
            // as group_id.
            request.setBinderId(requestClient.getUserId());
            request.putParam("group_id", orgId);

            Log.i("BinderInteractor", "fetchOrgCap: req={}", request);
            requestClient.send(request, new ResponseCallback() {
                @Override
                public void onResponse(ApiResponse resp, String tid) {
                    Log.i("BinderInteractor", "onResponse: response={}", resp);
                    // A success without group_cap still calls onSuccess with an empty map, which
                    // uploadAttachment treats as no owner delegate.
                    if (resp.getStatus() == SUCCESS) {
                        ResponseData data = resp.getData();
                        if (data != null) {
                            ResponseData cap = data.getObject("group_cap");
                            if (cap != null) {
                                settings.put("has_branding", cap.getBoolean("has_branding"));
                                settings.put("has_board_owner_delegate", cap.getBoolean("has_board_owner_delegate"));
                                settings.put("is_board_delegate_option_enabled", cap.getBoolean("is_board_delegate_option_enabled"));
                                settings.put("hide_belrazo_logo", cap.getBoolean("hide_belrazo_logo"));
                                settings.put("has_sip", cap.getBoolean("has_sip"));

                                // Each privilege value arrives as a long and is wrapped in
                                // BoardPrivileges before being stored.
                                BoardPrivileges privileges = new BoardPrivileges(cap.getLong("board_owner_privileges"));
                                settings.put("board_owner_privileges", privileges);
                                privileges = new BoardPrivileges(cap.getLong("board_editor_privileges"));
                                settings.put("board_editor_privileges", privileges);
                                privileges = new BoardPrivileges(cap.getLong("board_viewer_privileges"));
                                settings.put("board_viewer_privileges", privileges);

                                // The tags capability is a JSON object in a string; each key maps
                                // to its value as a string, an empty object adds no tags entry,
                                // and a parse failure is only printed, so the other settings are
                                // still returned.
                                String json = cap.getString("tags");
                                if (!isEmpty(json)) {
                                    try {
                                        Map<String, String> map = new HashMap<>();
                                        JSONObject root = new JSONObject(json);
                                        Iterator<String> itr = root.keys();
                                        while (itr.hasNext()) {
                                            String key = itr.next();
                                            map.put(key, root.optString(key));
                                        }
                                        if (!map.isEmpty()) {
                                            settings.put("tags", map);
                                        }
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }
                        }

                        if(resultCallback != null) {
                            resultCallback.onSuccess(settings);
                        }

                    } else {
                        if(resultCallback != null) {
                            resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                        }
                    }
                }
            });

        } else {
            Log.w("BinderInteractor", "fetchOwnerCap: no binder owner");
            if(resultCallback != null) {
                resultCallback.onError3(404, "No binder owner");
            }
        }
    }

    /**
     * Sends CREATE_BOARD_SIGNATURE from the file, copying annotations when asked; the result is a
     * Document2 with the returned signature_id, or null when the response has no data. A null file
     * returns without a callback.
     */
    @Override
    public void startMeeting(BinderFile file, boolean copyAnnotations, String newFileName, ResultCallback<Document2> resultCallback) {
        if (file == null) {
            Log.w("BinderInteractor", "createSignatureFile: no original file!");
            return;
        }

        final ApiRequest request = new ApiRequest("CREATE_BOARD_SIGNATURE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());

        request.putParam("original_file", file.getId());
        request.putParam("copy_annotations", copyAnnotations);

        if (!TextUtils.isEmpty(newFileName)) {
            request.putParam("new_file_name", newFileName);
        }

        Log.i("BinderInteractor", "createSignatureFile: req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.getStatus() == SUCCESS) {
                    Document2 item = null;

                    ResponseData data = resp.getData();
                    if (data != null) {
                        item = new Document2();
                        item.setId(data.getString("signature_id"));
                        item.setBinderId(binder.getBinderId());
                    }

                    if(resultCallback != null) {
                        resultCallback.onSuccess(item);
                    }

                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /** Deletes a sign document (the copy made to sign now, when its signer quits). */
    public void delete(BinderFile file, ResultCallback<Void> resultCallback) {
        cancelInvitation(file, resultCallback);
    }

    /** Loads the room's binder and keeps it in sync; the listeners hear when it is ready. */
    public void start(Room room, ResultCallback<BoardState> resultCallback) {
        // Uses the room argument's board id, not the id of the Room held in binder.
        fetchDetails(room.getBoardId(), resultCallback);
    }

    /** Told how loading the binder (loadBinder) ended. */
    public interface Callback {
        /**
         * loadBinder always reports false here.
         */
        void onBinderLoadSuccess(boolean fromCache);

        void onBinderLoadFailed(int errorCode, String message);

        // Later board events; a listener overrides the ones it follows.
        default void onBinderLoadStarted() {}
        default void onBinderLoadError(int errorCode, String message) {}
        default void onBinderStateChanged(BinderState state) {}
        default void onBinderUpToDate() {}
        default void onBinderUpdated() {}
        default void onBinderReloaded() {}
        default void onBinderSyncFailed(int errorCode, String message) {}
        default void onBinderThumbnailUpdated() {}
        default void onBinderCoverUpdated() {}
        default void onBinderPagesUpdated() {}
        default void onMembersCreated(List<BinderMember> members) {}
        default void onMembersUpdated(List<BinderMember> members) {}
        default void onMembersDeleted(List<BinderMember> members) {}
    }

    /** A Callback for listeners that follow only a few of its events. */
    public abstract static class CallbackAdapter implements Callback {
    }

    /** Sync states of the bound binder, as Callback.onBinderStateChanged reports them. */
    public enum BinderState { NONE, READY, UPTODATE }

    /** Told when workflows of the board are created, updated or deleted. */
    public interface WorkflowListener {
        void onWorkflowCreated();

        void onWorkflowUpdated();

        void onWorkflowDeleted();
    }

    /**
     * Adapts a WorkflowListener onto the SessionListener that handleWorkflowUpdate calls: onStart
     * becomes onWorkflowCreated, onClose onWorkflowDeleted and onWarning onWorkflowUpdated; null
     * clears the workflow listener.
     */
    public void setWorkflowListener(WorkflowListener listener) {
        setBoardListener(listener == null ? null : new SessionListener() {
            @Override
            public void onStart() {
                listener.onWorkflowCreated();
            }

            @Override
            public void onClose() {
                listener.onWorkflowDeleted();
            }

            @Override
            public void onWarning() {
                listener.onWorkflowUpdated();
            }
        });
    }

    /** Subscribes the board's workflows (clearSession makes the workflow subscription). */
    public void subscribeWorkflow() {
        // Also replaces any earlier workflow subscription, since clearSession unsubscribes first.
        clearSession();
    }

    /** Subscribes the board's transactions; a non-null listener is told of their changes. */
    public void subscribeBinderExtras(ItemsListener listener) {
        // A null listener keeps whatever transactions listener was set before.
        if (listener != null) setItemsListener(listener);
        // Passing null means the snapshot reaches no one; only the transaction changes are
        // reported, through the ItemsListener.
        fetchRecentItems(null);
    }

    /** Invites the request's addresses with the given access type. */
    public void inviteMembers(InviteRequest request, int accessType, String message, boolean emailOff, boolean inviteDirectly,
                              boolean outOfOfficeBackup, ApiCallback<Void> callback) {
        // Only the request's emails are copied into the invite, so other recipient kinds an
        // InviteRequest may hold are not invited here.
        ChatSearchRequest invite = new ChatSearchRequest();
        invite.setEmails(request.getEmails());
        uploadAttachment(invite, accessType, message, emailOff, inviteDirectly, outOfOfficeBackup, toResult(callback));
    }

    /**
     * The listener loadBinder tells before its own resultCallback; set through
     * setCallback(Callback).
     */
    private Callback loadListener;

    /** Told how loadBinder ends. */
    public void setCallback(Callback callback) {
        this.loadListener = callback;
    }

    /**
     * Remembered by initialize and used by loadMeetBinder when a meet has no binder id of its own.
     */
    private String initializedBinderId;

    /** Points the interactor at a board before loading it (the callback hears the load). */
    public void initialize(String binderId, ResultCallback<Void> callback) {
        // Stored even when callback is null, in which case no load happens.
        initializedBinderId = binderId;
        if (callback != null) {
            loadBinder(binderId, new ResultCallback<BoardState>() {
                @Override
                public void onSuccess(BoardState state) {
                    callback.onSuccess(null);
                }

                @Override
                public void onError3(int errorCode, String message) {
                    callback.onError3(errorCode, message);
                }
            });
        }
    }

    /** Loads a meeting's own board; the callback gets it as a binder. */
    public void loadMeetBinder(MeetItem meet, ResultCallback<Binder2> callback) {
        // A meet's own non-empty binder id wins; otherwise the id given to initialize is loaded,
        // and the Binder2 passed on uses that id for both of its values.
        String binderId = meet.getMeetBinderId() != null && !meet.getMeetBinderId().isEmpty()
                ? meet.getMeetBinderId() : initializedBinderId;
        loadBinder(binderId, new ResultCallback<BoardState>() {
            @Override
            public void onSuccess(BoardState state) {
                callback.onSuccess(new Binder2(binderId, binderId));
            }

            @Override
            public void onError3(int errorCode, String message) {
                callback.onError3(errorCode, message);
            }
        });
    }

    /** Loads the binder and keeps it in sync (the same as fetchDetails). */
    public void loadBinder(String binderId, ResultCallback<BoardState> resultCallback) {
        // For every state report of the subscription, loadListener is told first and then
        // resultCallback; this can happen more than once, as each UPTODATE response succeeds
        // again.
        fetchDetails(binderId, new ResultCallback<BoardState>() {
            @Override
            public void onSuccess(BoardState state) {
                if (loadListener != null) loadListener.onBinderLoadSuccess(false);
                if (resultCallback != null) resultCallback.onSuccess(state);
            }

            @Override
            public void onError3(int errorCode, String message) {
                if (loadListener != null) loadListener.onBinderLoadFailed(errorCode, message);
                if (resultCallback != null) resultCallback.onError3(errorCode, message);
            }
        });
    }

    @Override
    public void fetchDetails(String binderId, ResultCallback<BoardState> resultCallback) {
        // The plain form of bindBinderById, with no domain and no access token.
        bindBinderById(binderId, null, null, resultCallback);
    }

    /**
     * Points binder at the given id and subscribes the board; an empty id fails with 404 before
     * binder is touched. The result callback follows the rules of subscribeBoard, including when
     * it is not called.
     */
    public void bindBinderById(String binderId, String domain, String accessToken, ResultCallback<BoardState> resultCallback) {
        if (TextUtils.isEmpty(binderId)) {
            if(resultCallback != null) {
                resultCallback.onError3(404, "No binder id");
            }
            return;
        }

        binder.setBinderId(binderId);
        subscribeBoard(domain, accessToken, resultCallback);
    }

    @Override
    public Room getAccount() {
        // The live Room object, not a copy; its id changes with each bindBinderById.
        return binder;
    }

    @Override
    public UserBinder getCurrentUser() {
        if(binder == null) {
            return null;
        }

        return binder.getUserBoard();
    }

    /**
     * Builds an Attachment2 for each non-empty id of the meeting's recorded resources, queried
     * from the client.
     */
    @Override
    public List<Attachment2> getEvents() {
        List<Attachment2> result = new ArrayList<>();
        List<String> ids = requestClient.queryList(binder.getBinderId(), "", "meet_record_all_resources");
        if (ids != null) {
            for (String id : ids) {
                if (isEmpty(id)) {
                    continue;
                }
                Attachment2 res = new Attachment2();
                res.setId(id);
                res.setBinderId(binder.getBinderId());
                result.add(res);
            }
        }

        return result;
    }

    /**
     * Sends BOARD_SEND_TYPING_INDICATION for this board.
     */
    @Override
    public void fetchProfile(ResultCallback<Void> resultCallback) {
        final ApiRequest request = new ApiRequest("BOARD_SEND_TYPING_INDICATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());

        Log.i("BinderInteractor", "sendTypingIndication(), req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String tid) {
                if (response.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends ACD_SR_ADD_BOT with the board as a board_id param; resultCallback must be non-null.
     */
    @Override
    public void addBotToACD(ResultCallback<Void> resultCallback) {
        final ApiRequest request = new ApiRequest("ACD_SR_ADD_BOT");
        request.setRequestId(UUID.randomUUID().toString());
        request.putParam("board_id", binder.getBinderId());

        Log.i("BinderInteractor", "addBotToACD req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String tid) {
                if (response.isSuccess()) {
                    resultCallback.onSuccess(null);
                } else {
                    resultCallback.onError3(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public String getLanguage() {
        // Returns the Room's getEmailAddress value.
        return binder.getEmailAddress();
    }

    @Override
    public void fetchMembers(ResultCallback<List<BinderMember>> resultCallback) {
        // One-shot member retrieval with filtering on.
        fetchFilteredUsers(true, resultCallback);
    }

    /**
     * Sends START_SIGNATURE for the file; a null file returns without a callback.
     */
    public void finalizeSignatureFile(BinderFile file, ResultCallback<Void> resultCallback) {
        if (file == null) {
            Log.w("BinderInteractor", "finalizeSignatureFile: < file> cannot be null!");
            return;
        }

        final ApiRequest request = new ApiRequest("START_SIGNATURE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(file.getId());
        request.setBinderId(binder.getBinderId());

        Log.i("BinderInteractor", "finalizeSignatureFile: req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends UPDATE_BOARD_SIGNATURE with name and order number only when non-empty and
     * sign_by_order always; file must be non-null.
     */
    public void updateSignatureFile(BinderFile file, String name, String orderNumber, boolean signByOrder, ResultCallback<Void> resultCallback) {
        final ApiRequest request = new ApiRequest("UPDATE_BOARD_SIGNATURE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());
        request.setItemId(file.getId());

        if (!isEmpty(name)) {
            request.putParam("name", name);
        }

        if (!isEmpty(orderNumber)) {
            request.putParam("order_number", orderNumber);
        }

        request.putParam("sign_by_order", signByOrder);

        Log.i("BinderInteractor", "updateSignatureFile: req={}", request);
        requestClient.send(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if (resp.getStatus() == SUCCESS) {
                    if(resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                } else {
                    if(resultCallback != null) {
                        resultCallback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /** Deletes one activity from the board's feed. */
    @Override
    public void deleteFeed(Feed feed, ResultCallback<Void> callback) {
        // feed must be non-null; a null callback means the response is ignored.
        ApiRequest request = new ApiRequest("DELETE_FEED");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());
        request.setItemId(feed.getId());
        requestClient.send(request, (resp, tid) -> {
            if (callback == null) return;
            if (resp.isSuccess()) {
                callback.onSuccess(null);
            } else {
                callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            }
        });
    }

    /** Reads the board again from the service; fails when it is gone or not reachable. */
    @Override
    public void refreshSession(ResultCallback<Void> callback) {
        // Reads the board's name and updated_time by object id; a successful response without
        // updated_time is reported as 404 with the server's message.
        ApiRequest request = new ApiRequest("RETRIEVE_PROPERTY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBinderId());
        request.addParam("properties", Arrays.asList("name", "updated_time"));
        requestClient.send(request, (resp, tid) -> {
            if (callback == null) return;
            if (resp.isSuccess() && resp.getData().has("updated_time")) {
                callback.onSuccess(null);
            } else {
                callback.onError3(resp.isSuccess() ? 404 : resp.getErrorCode(), resp.getErrorMessage());
            }
        });
    }

    /** Told when the flow of the open conversation starts, closes or warns. */
    public void setSessionListener(SessionListener listener) {
        setBoardListener(listener);
    }

    /**
     * Told by load when its bind reports a state or an error; setCallback(ResultCallback),
     * setBinderListener and setUpdateListener all replace it.
     */
    private ResultCallback<Object> loadCallback;

    /** Told once a later load has bound the room. */
    @Override
    public void setCallback(ResultCallback<Object> callback) {
        this.loadCallback = callback;
    }

    /**
     * Binds with an access token; on each state report loadCallback gets the Room and a registered
     * SyncListener hears onBinderLoadSuccess(true), and errors go to both as well.
     */
    @Override
    public void load(String binderId, String accessToken) {
        bindBinderById(binderId, null, accessToken, new ResultCallback<BoardState>() {
            @Override
            public void onSuccess(BoardState state) {
                if (loadCallback != null) loadCallback.onSuccess(binder);
                if (callback != null) callback.onBinderLoadSuccess(true);
            }

            @Override
            public void onError3(int errorCode, String message) {
                if (loadCallback != null) loadCallback.onError3(errorCode, message);
                if (callback != null) callback.onBinderLoadFailed(errorCode, message);
            }
        });
    }

    /** Deletes the bound binder itself. */
    public void deleteBinder(ResultCallback<Object> callback) {
        // Sends DELETE_BOARD with the board id both as the request's binder id and as object_id.
        final ApiRequest request = new ApiRequest("DELETE_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());
        request.putParam("object_id", binder.getBinderId());
        requestClient.send(request, (resp, tid) -> {
            if (callback == null) return;
            if (resp.getStatus() == SUCCESS) callback.onSuccess(null);
            else callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        });
    }

    public void createWorkflow(String name, String description, ResultCallback<Workflow> callback) {
        // Same as fetchSubscription: sends CREATE_WORKFLOW.
        fetchSubscription(name, description, callback);
    }

    /** Invites the users as editors of the bound binder. */
    public void inviteUsers(List<String> userIds, boolean emailOff, boolean inviteDirectly, boolean suppressFeed, ResultCallback<Void> callback) {
        // Sends one combined BOARD_INVITE for the user ids with access type 200, no message and
        // is_meet false.
        sendInvite(null, userIds, null, null, null, 200, null, emailOff, inviteDirectly, false, callback);
    }

    /** Hands a ResultCallback's outcome on to an ApiCallback. */
    private static <T> ResultCallback<T> toResult(ApiCallback<T> callback) {
        // The returned callback tolerates a null ApiCallback by dropping the outcome.
        return new ResultCallback<T>() {
            @Override
            public void onSuccess(T t) {
                if (callback != null) callback.onCompleted(t);
            }

            @Override
            public void onError3(int errorCode, String message) {
                if (callback != null) callback.onError(errorCode, message);
            }
        };
    }

    public void getMembers(boolean filter, ApiCallback<List<BinderMember>> callback) {
        // One-shot member retrieval with the given filter, reported through an ApiCallback.
        fetchFilteredUsers(filter, toResult(callback));
    }

    /** The board's members that are not internal users of the org. */
    public void getExternalMembers(ApiCallback<List<BinderMember>> callback) {
        // Retrieves with filtering on and then keeps only members that are not internal users;
        // callback must be non-null.
        fetchFilteredUsers(true, new ResultCallback<List<BinderMember>>() {
            @Override
            public void onSuccess(List<BinderMember> members) {
                List<BinderMember> external = new ArrayList<>();
                for (BinderMember m : members) {
                    if (!m.isInternalUser()) external.add(m);
                }
                callback.onCompleted(external);
            }

            @Override
            public void onError3(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    /** The flow thread of a todo, signature file or other item of this board. */
    public void getFlow(Item item, ApiCallback<BinderFlow> callback) {
        // A null flow is passed on as null; otherwise the BinderFlow gets the flow's binder and
        // id, plus the item itself when it is a BaseObject.
        loadBoard(item, new ResultCallback<Flow>() {
            @Override
            public void onSuccess(Flow flow) {
                BinderFlow result = flow == null ? null : new BinderFlow(flow.getBinderId(), flow.getId());
                if (result != null && item instanceof BaseObject) result.setBaseObject((BaseObject) item);
                callback.onCompleted(result);
            }

            @Override
            public void onError3(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    /** The board's todos, as ids in this board. */
    public void getTodos(ApiCallback<List<BinderTodo>> callback) {
        final ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());
        request.putParam("property", "todos");
        requestClient.send(request, (resp, tid) -> {
            if (!resp.isSuccess()) {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                return;
            }
            List<BinderTodo> todos = new ArrayList<>();
            List<ResponseData> list = resp.getData() == null ? null : resp.getData().getList("todos");
            if (list != null) {
                for (ResponseData data : list) {
                    BinderTodo todo = new BinderTodo();
                    todo.setObjectId(binder.getBinderId());
                    todo.setId(data.getString("id"));
                    todos.add(todo);
                }
            }
            callback.onCompleted(todos);
        });
    }

    public void getBinderSettings(ApiCallback<Map<String, Object>> callback) {
        // The capability map of fetchOwnerCap, passed through an ApiCallback.
        fetchOwnerCap(toResult(callback));
    }

    /** The key/value tags of the board, read from its settings. */
    @SuppressWarnings("unchecked")
    public void getTags(ApiCallback<List<BinderTag>> callback) {
        // Reads the "tags" entry of the capability map; when it is missing or not a Map the
        // callback gets an empty list.
        fetchOwnerCap(new ResultCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> settings) {
                List<BinderTag> tags = new ArrayList<>();
                Object map = settings == null ? null : settings.get("tags");
                if (map instanceof Map) {
                    for (Map.Entry<String, String> e : ((Map<String, String>) map).entrySet()) {
                        tags.add(new BinderTag(e.getKey(), e.getValue()));
                    }
                }
                callback.onCompleted(tags);
            }

            @Override
            public void onError3(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    // The member screen's calls (members.ui.BinderMembersViewModel), under the names this class's
    // log lines give its methods.

    /**
     * Told once the board is loaded (after its members are subscribed), when it changes, and when
     * members are added, changed or removed.
     */
    public void setBinderListener(RemoteApi.BinderListener listener) {
        // After a load binds the room, the members subscription is started and its snapshot
        // decides the report: onBinderLoaded(true) on success, false on failure; a member snapshot
        // arriving again reports again.
        setCallback(listener == null ? null : new ResultCallback<Object>() {
            @Override
            public void onSuccess(Object room) {
                fetchActiveUsers(false, new ResultCallback<List<BinderMember>>() {
                    @Override
                    public void onSuccess(List<BinderMember> members) {
                        listener.onBinderLoaded(true);
                    }

                    @Override
                    public void onError3(int errorCode, String message) {
                        listener.onBinderLoaded(false);
                    }
                });
            }
        });
        // Passes the current tagsCallback back in because registerListeners replaces both
        // listeners, and the tags listener would otherwise be cleared.
        registerListeners(listener == null ? null : new SyncListener() {
            @Override
            public void onDisconnected() {
                // Board name and general update events arrive as onDisconnected from
                // handleBoardEvents and are reported here as onBinderUpdated.
                listener.onBinderUpdated();
            }

            // handleMembersUpdate2 hands added members to onMembersRemoved2, so this maps them to
            // onMembersAdded; the next two do the same for updated and removed members.
            @Override
            public void onMembersRemoved2(List<BinderMember> added) {
                listener.onMembersAdded(added);
            }

            @Override
            public void onMembersAdded2(List<BinderMember> updated) {
                listener.onMembersUpdated(updated);
            }

            @Override
            public void onMembersLoaded(List<BinderMember> removed) {
                listener.onMembersRemoved(removed);
            }
        }, tagsCallback);
    }

    /** Told once the next load binds the room (null: no longer). */
    public void setUpdateListener(ResultCallback<Object> listener) {
        // Shares loadCallback with setBinderListener, so each replaces the other's load hook.
        setCallback(listener);
    }

    /** Subscribes the board's teams; their changes go to listener. */
    public void setUserGroupListener(RemoteApi.UserGroupListener listener) {
        // A null listener clears the team listener but leaves the teams subscription running.
        removeListener(listener == null ? null : new UserListener() {
            @Override
            public void onUsersAdded(List<BinderMember> users) {
                listener.onGroupMembersAdded(users);
            }

            @Override
            public void onUsersRemoved(List<BinderMember> users) {
                listener.onGroupMembersRemoved(users);
            }

            @Override
            public void onUsersChanged(List<BinderMember> users) {
                listener.onGroupMembersUpdated(users);
            }
        });
        // Starts the teams subscription with no result callback, so only later team changes reach
        // the listener, not the first snapshot.
        if (listener != null) fetchContacts(null);
    }

    /** The board's members that were invited and have not joined yet. */
    public void retrieveInvitedMembers(ApiCallback<List<BinderMember>> callback) {
        // A failed retrieval reports an empty list through onCompleted rather than an error.
        sendRetrieveUsers((resp, tid) -> {
            List<BinderMember> invited = new ArrayList<>();
            if (resp.isSuccess()) {
                for (BinderMember member : parseUsers(resp, binder.getBinderId())) {
                    if (member.isPendingInvite()) invited.add(member);
                }
            }
            if (callback != null) callback.onCompleted(invited);
        });
    }

    /**
     * One-shot RETRIEVE_LIST of the board's users with the caller's own response handling; no
     * cache is touched.
     */
    private void sendRetrieveUsers(ResponseCallback responseCallback) {
        final ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binder.getBinderId());
        request.putParam("property", "users");
        requestClient.send(request, responseCallback);
    }

    public List<BinderMember> retrieveRequestingUsers() {
        // Same as getPendingUsers.
        return getPendingUsers();
    }

    public void setRequestingUsersListener(RequestingUsersListener<BinderMember> listener) {
        // Same as subscribeUsers.
        subscribeUsers(listener);
    }

    public void subscribeWorkflows() {
        // Same as clearSession: restarts the workflows subscription.
        clearSession();
    }

    public List<BinderMember> retrieveMembers() {
        // Same as getCachedUsers.
        return getCachedUsers();
    }

    /** Gives the board's workspace link for url; the callback gets the link's workspace id. */
    public void shortenUrl(String url, ApiCallback<String> callback) {
        // Runs RENEW_WORKSPACE_ID for the url through fetchToken.
        fetchToken(url, toResult(callback));
    }

    /** Makes a view token; a view-only one opens the board to anyone with the link. */
    public void createViewToken(boolean isShareToken, boolean viewOnly, ApiCallback<ShareLink> callback) {
        // viewOnly is inverted into member_only: viewOnly true sends member_only false.
        createViewToken2(isShareToken, !viewOnly, toResult(callback));
    }

    public void updateViewTokenType(List<String> tokenIds, boolean viewOnly, ApiCallback<Void> callback) {
        // Same inversion as createViewToken: viewOnly true sends member_only false for every
        // listed token.
        updateViewToken2(tokenIds, !viewOnly, toResult(callback));
    }

    /**
     * Sets where someone stands with the board: for a request to join, 20 lets the person in and
     * 30 declines; a member set to 30 is taken out of the board.
     */
    public void updateMember(BinderMember user, int status, boolean suppressFeed, ApiCallback<Void> callback) {
        // For example a member with status 0 set to 30 is expelled with BOARD_EXPEL_USER, set to
        // 20 completes at once with no request; a user with any other member status gets
        // UPDATE_REQUESTING_USER with the new status.
        if (user.getMemberStatus() == 0) {
            // not a request to join: a member set to 30 leaves; any other status is where they stand already
            if (status == 30) {
                removeUser(user, toResult(callback));
            } else if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        updateRequestingUserStatus(user, status, suppressFeed, toResult(callback));
    }

    /**
     * The person behind a member or a request to join, and whether they are in the board
     * already. Without a user id there is nobody to add (404).
     */
    public void lookupUser(BinderMember user, boolean restrict, ApiCallback<GroupUser> callback) {
        // The id is read from the member's user_id value first and from getUserId when that is
        // empty.
        String userId = user.getString("user_id");
        if (TextUtils.isEmpty(userId)) userId = user.getUserId();
        if (TextUtils.isEmpty(userId)) {
            callback.onError(404, "no such user");
            return;
        }
        final String uid = userId;
        // The user counts as in the board when a retrieved member has the same user id and is not
        // a pending invite; a failed retrieval reports false rather than an error.
        sendRetrieveUsers((resp, tid) -> {
            boolean member = false;
            if (resp.isSuccess()) {
                for (BinderMember m : parseUsers(resp, binder.getBinderId())) {
                    if (uid.equals(m.getUserId()) && !m.isPendingInvite()) member = true;
                }
            }
            callback.onCompleted(new GroupUser(uid, member));
        });
    }

    public void addMembers(List<String> userIds, boolean emailOff, boolean inviteDirectly, boolean suppressFeed,
                           ApiCallback<Void> callback) {
        // Combined BOARD_INVITE for the user ids via inviteUsers with access type 200.
        inviteUsers(userIds, emailOff, inviteDirectly, suppressFeed, toResult(callback));
    }

    public void inviteMembers(ChatSearchRequest invitees, int accessType, String message, boolean emailOff, boolean inviteDirectly,
                              ApiCallback<Void> callback) {
        // Goes through uploadFile, so the out-of-office flag is false and the capability check of
        // uploadAttachment decides between one and several requests.
        uploadFile(invitees, accessType, message, emailOff, inviteDirectly, toResult(callback));
    }

    /** Hands the actions of one member over to another (reassignActions). */
    public void replaceUser(String fromUserId, String toUserId, ApiCallback<Void> callback) {
        // Sends TRANSFER_ACTIONS from one user to the other.
        linkAccount(fromUserId, toUserId, toResult(callback));
    }

    public void approveRequest(BinderMember member, ApiCallback<Void> callback) {
        // Invites the requesting user not as a client; the BinderUpdate of the result is dropped
        // and only completion is reported.
        inviteRequestingUser2(member, false, new ResultCallback<BinderUpdate>() {
            @Override
            public void onSuccess(BinderUpdate update) {
                if (callback != null) callback.onCompleted(null);
            }

            @Override
            public void onError3(int errorCode, String message) {
                if (callback != null) callback.onError(errorCode, message);
            }
        });
    }

    public void declineRequest(BinderMember member, ApiCallback<Void> callback) {
        // Sends UPDATE_REQUESTING_USER with status 30 and the feed not suppressed.
        updateRequestingUserStatus(member, 30, false, toResult(callback));
    }

    /** Done with the board: same as disconnect. */
    public void release() {
        // Same teardown as disconnect: listener state and the caches it keeps are as disconnect
        // leaves them.
        disconnect();
    }
}
