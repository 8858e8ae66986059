/*
 * Builds relation and invitation requests for the server and reports their outcome. Each request
 * method creates an ApiRequest with a fresh random request id and a user id, then adds data items
 * and params, mostly only for non-empty arguments. It sends the request through the ApiClient
 * given to setHandler and maps the ApiResponse onto a ResultCallback's onSuccess or onError3. Many
 * public methods are aliases that forward to a handful of request builders. setHandler, or its
 * aliases init and setup, must run before any request, and clear and its aliases unsubscribe and
 * then empty the relation cache.
 */
package app.meet;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.util.Log;

import app.model.UserBinder;
import app.model.UserRelation;

import app.board.BoardUtils;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.api.ApiClient;

import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

public final class RelationInteractorImpl implements RelationInteractor {

    private static final String TAG = "UserRelationInteractorImpl";

    /**
     * A subscription id is held only while non-empty. unsubscribe hands it to apiClient and resets
     * it to null, so a second call finds nothing to release.
     */
    private String subscriptionId = null;

    /**
     * Emptied by clear, right after unsubscribe.
     */
    private final Map<String, UserRelation> relationCache = new HashMap<>();

    private RelationInteractor.RelationInteractorListener listener;
    /**
     * Set only through setHandler. Every request path dereferences it, so a request made before
     * setHandler throws NullPointerException instead of reaching the callback.
     */
    private ApiClient apiClient;

    /**
     * Unsubscribes first, which touches apiClient only when a subscription id is stored, then
     * empties the cache.
     */
    @Override
    public void clear() {
        unsubscribe();
        relationCache.clear();
    }

    /**
     * Same as setHandler. A later call replaces both the client and the listener.
     */
    public void init(ApiClient apiClient, RelationInteractor.RelationInteractorListener listener) {
        setHandler(apiClient, listener);
    }

    /**
     * Another name for setHandler, with the same replace-both behaviour.
     */
    public void setup(ApiClient apiClient, RelationInteractor.RelationInteractorListener listener) {
        setHandler(apiClient, listener);
    }

    /**
     * cleanup, disconnect and release all just call clear, so any of them may be called again. A
     * repeat finds no subscription id and an empty cache.
     */
    public void cleanup() {
        clear();
    }

    public void disconnect() {
        clear();
    }

    public void release() {
        clear();
    }

    /**
     * Forwards to updateMention, which sends CONFIRM_RELATION without a welcome message. When
     * sendReminder is true it asks for the invitation email again and skips the default
     * notification settings step.
     */
    public void resendInvite(UserRelation relation, boolean sendReminder, ResultCallback<String> callback) {
        updateMention(relation, sendReminder, callback);
    }

    /**
     * Forwards to fetchMentionKey, passing the welcome message through. The callback gets the
     * board id of the confirmed relation.
     */
    public void createConversation(UserRelation relation, String welcomeMessage, boolean sendReminder, ResultCallback<String> callback) {
        fetchMentionKey(relation, welcomeMessage, sendReminder, callback);
    }

    /**
     * Only stores the two references and sends nothing. Requests built afterwards use this client
     * for both the user id and the transport.
     */
    @Override
    public void setHandler(ApiClient apiClient, RelationInteractor.RelationInteractorListener listener) {
        this.apiClient = apiClient;
        this.listener = listener;
    }


    /**
     * Sends CREATE_SOCIAL_CONNECTION. Email and type are always added; phone, names and user id
     * are added only when non-empty. The callback may be null, in which case the response is
     * logged and then dropped.
     */
    private void createSocialConnection(@NonNull String email,
                                        @Nullable String phoneNumber,
                                        int type,
                                        @Nullable String name,
                                        @Nullable String firstName,
                                        @Nullable String lastName,
                                        @Nullable String userId,
                                        @Nullable Boolean resendInvitationCode,
                                        @Nullable final ResultCallback<String> callback) {

        final ApiRequest req = new ApiRequest("CREATE_SOCIAL_CONNECTION");
        // Each call gets its own random UUID as request id, so two identical calls are still
        // distinct requests.
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(apiClient.getUserId());
        // social type
        req.addDataItem("type", type);

        req.addDataItem("email", email);
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.addDataItem("phone_num", phoneNumber);
        }
        if (!TextUtils.isEmpty(name)) {
            req.addDataItem("name", name);
        }
        if (!TextUtils.isEmpty(firstName)) {
            req.addDataItem("first_name", firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            req.addDataItem("last_name", lastName);
        }
        if (!TextUtils.isEmpty(userId)) {
            req.addDataItem("user_id", userId);
        }

        // A null value leaves the item out altogether, while false sends an explicit false. For
        // example, createSocialConnectionWithDetails passes null and resendSocialInvitation passes
        // true.
        if (resendInvitationCode != null) {
            req.addDataItem("resend_invitation_code", resendInvitationCode);
        }

        Log.d(TAG, "createSocialChannel, req={}", req);
        this.apiClient.sendRequest(req, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(ApiResponse response, String reqId) {
                Log.d(TAG, "createSocialChannel(), response={}", response);
                // On success the callback gets the response's board_id, or null when the response
                // carries no data. On failure it gets the server's error code and message
                // unchanged.
                if (response.isSuccess()) {
                    String boardId = null;
                    final ResponseData data = response.getData();
                    if (data != null) {
                        boardId = data.getString("board_id");
                    }
                    if (callback != null) {
                        callback.onSuccess(boardId);
                    }

                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Confirms the relation with CONFIRM_RELATION and answers its board id. relation must be
     * non-null, since getId is called on it right away. welcome_message is added only when
     * non-empty, and resend_email only when sendReminder is true.
     */
    @Override
    public void fetchMentionKey(@NonNull final UserRelation relation,
                                   @Nullable String welcomeMessage,
                                   final boolean sendReminder,
                                   @Nullable final ResultCallback<String> callback) {

        final ApiRequest req = new ApiRequest("CONFIRM_RELATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(apiClient.getUserId());
        req.addDataItem("relation_id", relation.getId());
        // supress_invite_feed goes in as a request param, not a data item, and is always true
        // here.
        req.addParam("supress_invite_feed", Boolean.TRUE);
        if (!TextUtils.isEmpty(welcomeMessage)) {
            req.addDataItem("welcome_message", welcomeMessage);
        }
        if (sendReminder) {
            req.addDataItem("resend_email", Boolean.TRUE);
        }

        Log.d(TAG, "createAcmeChannel, req={}", req);
        // A new UserBinderInteractorImpl created per call. The response handler captures it for
        // the follow-up binder lookup and update.
        final BinderApi binderApi = new UserBinderInteractorImpl();
        this.apiClient.sendRequest(req, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(ApiResponse response, String reqId) {
                Log.i(TAG, "createAcmeChannel(), response={}", response);
                if (response.isSuccess()) {
                    String boardId = null;
                    final ResponseData data = response.getData();
                    if (data != null) {
                        // get board id
                        boardId = data.getString("board_id");
                    }
                    Log.d(TAG, "createAcmeChannel: boardId={}, isResendInvitation={}", boardId, sendReminder);
                    // apply default notification settings
                    if (!TextUtils.isEmpty(boardId) && !sendReminder) {
                        // Runs only for a new conversation, meaning a non-empty board id and no
                        // reminder. Example: boardId "b1" with sendReminder false starts the
                        // lookup, while the same id with sendReminder true, or a null id, skips
                        // it. The lookup and any update only log their result, so their failures
                        // never reach the caller.
                        binderApi.getBinderByName(boardId, new ResultCallback<UserBinder>() {
                            @Override
                            public void onSuccess(final UserBinder binder) {
                                Log.d(TAG, "queryBinder: success==" +binder);
                                // updateBinder runs only when BoardUtils.needsDefaultSettings
                                // accepts the fetched binder. Otherwise the lookup ends with just
                                // the log line.
                                if (BoardUtils.needsDefaultSettings(binder)) {
                                    // update binder settings
                                    binderApi.updateBinder(binder, new ResultCallback<Void>() {
                                        @Override
                                        public void onSuccess(Void result) {
                                            Log.d(TAG, "applyDefaultNotificationSettings: success");
                                        }

                                        @Override
                                        public void onError3(int errorCode, String message) {
                                            Log.e(TAG, "applyDefaultNotificationSettings: errorCode={}, message={}", errorCode, message);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError3(int errorCode, String message) {
                                Log.e(TAG, "queryBinder: errorCode={}, message={}", errorCode, message);
                            }
                        });
                    }

                    // Called immediately after the asynchronous lookup is started, not after it
                    // finishes. The caller therefore learns the board id before any default
                    // settings are applied, and boardId may be null.
                    if (callback != null) {
                        callback.onSuccess(boardId);
                    }

                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Creates a relation from a QR token with no_relation_board set. It answers a pair of a new
     * UserRelation, built from the current user id and the returned relation_id, and the board id,
     * which may be null.
     */
    @Override
    public void fetchMentionEntry(@NonNull final String relationToken,
                                             @Nullable final ResultCallback<Map.Entry<UserRelation, String>> callback) {
        final ApiRequest resp = new ApiRequest("CREATE_RELATION_VIA_QR_TOKEN");
        resp.setRequestId(UUID.randomUUID().toString());
        resp.setUserId(apiClient.getUserId());
        resp.addDataItem("no_relation_board", Boolean.TRUE);
        resp.addDataItem("qr_token", relationToken);
        Log.d(TAG, "createRelation, req={}", resp);
        apiClient.sendRequest(resp, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String sequence) {
                // Without a callback the response is ignored completely, including any error.
                if (callback == null) {
                    return;
                }
                if (response.isSuccess()) {
                    final ResponseData data = response.getData();
                    if (data != null) {
                        final String relationId = data.getString("relation_id");
                        final String boardId = data.getString("board_id");
                        // A success response still counts as failure when relation_id is empty.
                        // This path and the no-data path both report error code -1 with a local
                        // message.
                        if (!TextUtils.isEmpty(relationId)) {
                            final UserRelation relation = new UserRelation(apiClient.getUserId(), relationId);
                            final Map.Entry<UserRelation, String> entry = new AbstractMap.SimpleEntry<>(relation, boardId);
                            callback.onSuccess(entry);
                        } else {
                            Log.d(TAG, "createRelation failed, no relation in response[{}]", response);
                            callback.onError3(-1, "no relation found");
                        }
                    } else {
                        Log.d(TAG, "createRelation failed, no data field in response[{}]", response);
                        callback.onError3(-1, "no relation nor board found");
                    }
                } else {
                    Log.d(TAG, "createRelation failed, error response[{}] received", response);
                    callback.onError3(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Sends INVITE_INTERNAL_USER and answers null on success. At least one of email and
     * phoneNumber must be non-empty. This is checked before anything is built, and a violation
     * throws IllegalArgumentException to the caller instead of going through the callback.
     */
    @Override
    public void sendMention(@Nullable final String displayName,
                            @Nullable final String firstName,
                            @Nullable final String lastName,
                            @Nullable final String email,
                            @Nullable final String phoneNumber,
                            @Nullable final String thirdPartyId,
                            final boolean silence,
                            @Nullable final ResultCallback<Void> callback) {

        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Email and phone number cannot be empty at the same time!");
        }

        Log.i(TAG, "inviteInternal(), email={}, phoneNumber={}", email, phoneNumber);
        final ApiRequest resp = new ApiRequest("INVITE_INTERNAL_USER");
        resp.setRequestId(UUID.randomUUID().toString());
        // The user id here comes from SessionManager, while the other requests read it from
        // apiClient.getUserId().
        resp.setUserId(SessionManager.getInstance().getUserId());
        if (!TextUtils.isEmpty(displayName)) {
            resp.addDataItem("name", displayName);
        }
        if (!TextUtils.isEmpty(firstName)) {
            resp.addDataItem("first_name", firstName);
        }
        // last_name is added without an emptiness check, so a null or empty value is passed to
        // addDataItem as is.
        resp.addDataItem("last_name", lastName);
        if (!TextUtils.isEmpty(email)) {
            resp.addDataItem("email", email);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            resp.addDataItem("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(thirdPartyId)) {
            resp.addDataItem("display_id", thirdPartyId);
        }

        // silence turns off both channels through the email_off and sms_off params. With silence
        // false neither param is sent, leaving the server's own behaviour.
        if (silence) {
            resp.addParam("email_off", Boolean.TRUE);
            resp.addParam("sms_off", Boolean.TRUE);
        }

        apiClient.sendRequest(resp, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String sequence) {
                Log.i(TAG, "inviteInternal(), response={}", response);
                if (response.isSuccess()) {
                    if (callback != null) {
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

    /**
     * Sends CREATE_RELATION, with no_relation_board as a data item and supress_invite_feed as a
     * param. It answers a UserRelation for the current user and the returned relation_id, or null
     * when the response has no data.
     */
    @Override
    public void deleteMention(@Nullable final String name,
                              @Nullable final String firstName,
                              @Nullable final String lastName,
                              @Nullable final String displayId,
                              @Nullable final String email,
                              @Nullable final String uniqueId,
                              @Nullable final String phoneNumber,
                              @Nullable final String welcome,
                              final boolean silence,
                              @Nullable final ResultCallback<UserRelation> callback) {

        // Same rule as sendMention: both email and phone empty throws before any request is made.
        // Example: email "" and phoneNumber null throws, while email "" and phoneNumber "123"
        // proceeds.
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Email and phone number cannot be empty at the same time!");
        }

        Log.i(TAG, "createRelation(), email={}, phoneNumber={}", email, phoneNumber);
        final ApiRequest resp = new ApiRequest("CREATE_RELATION");
        resp.setRequestId(UUID.randomUUID().toString());
        resp.setUserId(apiClient.getUserId());
        if (!TextUtils.isEmpty(name)) {
            resp.addDataItem("name", name);
        }
        if (!TextUtils.isEmpty(firstName)) {
            resp.addDataItem("first_name", firstName);
        }
        // Added unconditionally, like in sendMention, unlike the other optional strings in this
        // request.
        resp.addDataItem("last_name", lastName);
        if (!TextUtils.isEmpty(displayId)) {
            resp.addDataItem("display_id", displayId);
        }
        if (!TextUtils.isEmpty(email)) {
            resp.addDataItem("email", email);
        }
        if (!TextUtils.isEmpty(uniqueId)) {
            resp.addDataItem("unique_id", uniqueId);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            resp.addDataItem("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(welcome)) {
            resp.addDataItem("welcome_message", welcome);
        }
        resp.addDataItem("no_relation_board", Boolean.TRUE);
        resp.addParam("supress_invite_feed", Boolean.TRUE);

        if (silence) {
            resp.addParam("email_off", Boolean.TRUE);
            resp.addParam("sms_off", Boolean.TRUE);
        }

        Log.d(TAG, "createRelation: req={}", resp);
        apiClient.sendRequest(resp, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String sequence) {
                Log.i(TAG, "createRelation(), response={}", response);
                if (response.isSuccess()) {
                    UserRelation relation = null;
                    final ResponseData data = response.getData();
                    if (data != null) {
                        final String relationId = data.getString("relation_id");
                        // relation_id is not checked for emptiness here, unlike fetchMentionEntry,
                        // so a success response without it still yields a UserRelation.
                        relation = new UserRelation(apiClient.getUserId(), relationId);
                    }
                    if (callback != null) {
                        callback.onSuccess(relation);
                    }

                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Reuses createSocialConnection with resend_invitation_code true and no names. The board id it
     * answers is discarded, because the caller's callback expects Void.
     */
    public void resendSocialInvitation(@Nullable String userId,
                                       @NonNull String email,
                                       @Nullable String phoneNumber,
                                       int type, @Nullable final ResultCallback<Void> callback) {
        // A null callback stays null instead of being wrapped, so createSocialConnection's null
        // checks still skip notification entirely.
        final ResultCallback<String> cb = (callback == null) ? null : new ResultCallback<String>() {
            @Override
            public void onSuccess(String entity) {
                callback.onSuccess(null);
            }

            @Override
            public void onError3(int errorCode, String message) {
                callback.onError3(errorCode, message);
            }
        };
        // The argument order differs from this method's own: phone and type come before the three
        // null name fields, and userId comes after them.
        createSocialConnection(email, phoneNumber, type, null, null, null, userId, true, cb);
    }

    /**
     * Sends REACTIVATE_SOCIAL_CONNECTION for the given board and type, and answers null on
     * success.
     */
    public void reactivateSocialConnection(@NonNull String boardId,
                                                  int type,
                                                  @Nullable final ResultCallback<Void> callback) {

        final ApiRequest req = new ApiRequest("REACTIVATE_SOCIAL_CONNECTION");
        req.setUserId(apiClient.getUserId());
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("board_id", boardId);
        req.addDataItem("type", type);
        Log.i(TAG, "reactivateSocialConnection: req={}", req);
        apiClient.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String sequence) {
                Log.i(TAG, "reactivateSocialConnection: response={}", response);
                // Success is judged by comparing getStatus with SUCCESS here, where the other
                // handlers call isSuccess.
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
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

    /** Connects an inactive social conversation again. */
    public void connectSocial(String boardId, int type, ResultCallback<Void> callback) {
        reactivateSocialConnection(boardId, type, callback);
    }

    /**
     * Forwards to resendSocialInvitation, keeping the argument order the same.
     */
    public void inviteMember(String userId, String email, String phoneNumber, int type, ResultCallback<Void> callback) {
        resendSocialInvitation(userId, email, phoneNumber, type, callback);
    }

    /** Invites the relation again by email; the callback gets the relation's board id. */
    public void inviteUser(UserRelation relation, boolean noRelationBoard, ResultCallback<String> callback) {
        resendInvitation(relation, true, false, noRelationBoard, callback);
    }

    /**
     * Sends CONFIRM_RELATION like fetchMentionKey, but never sends a welcome message and never
     * applies default binder settings afterwards. The callback receives the board_id from the
     * response, or null.
     */
    public void resendInvitation(@Nullable final UserRelation relation,
                                 final boolean email,
                                 final boolean sms,
                                 boolean noRelationBoard,
                                 @Nullable final ResultCallback<String> callback) {

        // A null relation is rejected synchronously, before any request object is built.
        if (relation == null) {
            throw new IllegalArgumentException("relation cannot be empty!");
        }

        final ApiRequest resp = new ApiRequest("CONFIRM_RELATION");
        resp.setRequestId(UUID.randomUUID().toString());
        resp.setUserId(apiClient.getUserId());
        resp.addDataItem("relation_id", relation.getId());
        resp.addParam("supress_invite_feed", Boolean.TRUE);
        // email and sms each add their resend flag only when true. For example, inviteUser passes
        // true and false, which sends resend_email alone.
        if (email) {
            resp.addDataItem("resend_email", Boolean.TRUE);
        }
        if (sms) {
            resp.addDataItem("resend_sms", Boolean.TRUE);
        }
        // no_relation_board is always sent, with whatever value the caller gave, unlike the fixed
        // true in deleteMention and fetchMentionEntry.
        resp.addDataItem("no_relation_board", noRelationBoard);

        Log.d(TAG, "resendInvitationForAcmeChannel, req={}", resp);
        apiClient.sendRequest(resp, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String sequence) {
                Log.d(TAG, "resendInvitationForAcmeChannel: response={}", response);
                if (response.isSuccess()) {
                    String boardId = null;
                    final ResponseData data = response.getData();
                    if (data != null) {
                        // get board id
                        boardId = data.getString("board_id");
                    }
                    if (callback != null) {
                        callback.onSuccess(boardId);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    public void unsubscribe() {
        Log.d(TAG, "unsubscribe: ");
        // TextUtils.isEmpty treats null and "" alike, so either value means there is no
        // subscription to release.
        if (!TextUtils.isEmpty(this.subscriptionId)) {
            this.apiClient.unsubscribe(subscriptionId);
            subscriptionId = null;
        }
    }

    /**
     * Creates a relation through deleteMention. It passes an empty display id, which that method
     * then leaves out, and silence false, so no email_off or sms_off params are sent.
     */
    @Override
    public void createMention(@Nullable final String name,
                              @Nullable final String firstName,
                              @Nullable final String lastName,
                                 @Nullable final String email,
                                 @Nullable final String uniqueId,
                                 @Nullable final String phoneNumber,
                            @Nullable final String welcome,
                                 @Nullable final ResultCallback<UserRelation> callback) {
        // Example: email "a@b" with phoneNumber null passes the email-or-phone check, while both
        // empty throws IllegalArgumentException from here.
        deleteMention(name, firstName, lastName, "", email, uniqueId, phoneNumber, welcome, false, callback);
    }

    /** Opens the relation's one-to-one conversation (confirming the relation); answers its board id. */
    public void openConversation(UserRelation relation, boolean sendReminder, ResultCallback<String> callback) {
        updateMention(relation, sendReminder, callback);
    }

    /**
     * fetchMentionKey with no welcome message. With sendReminder false, a returned board id also
     * triggers the default settings lookup.
     */
    @Override
    public void updateMention(@Nullable UserRelation relation, boolean sendReminder, @Nullable ResultCallback<String> callback) {
        fetchMentionKey(relation, null, sendReminder, callback);
    }

    /**
     * Passes null for resendInvitationCode, so that item is left out of the request. Every name
     * and the user id are kept as given, and the callback gets the new board id.
     */
    public void createSocialConnectionWithDetails(@NonNull String email,
                                                     @Nullable String name,
                                                     @Nullable String firstName,
                                                     @Nullable String lastName,
                                                     @Nullable String phoneNumber,
                                                     @Nullable String userId,
                                                     int type,
                                                     @Nullable final ResultCallback<String> callback) {
        createSocialConnection(email, phoneNumber, type, name, firstName, lastName, userId, null, callback);
    }
}
