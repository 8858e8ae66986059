/*
 * Wraps one feed item of a board, reading its values by key from the stored item through the
 * inherited Item getters. Many getters turn stored ids into lightweight handles such as pages,
 * comments, files, members and transactions, tagged with the feed's board id. Cached handles are
 * rebuilt only when the stored id changes, so repeated calls return the same instance. An offline
 * flag makes actor, type, times and comments come from fields set by the offline-only setters,
 * which throw while the feed is online. Two fetch methods send RETRIEVE_LIST requests through
 * apiClient and fill their lists in the response callback.
 */
package app.model;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import app.api.ApiClient;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import app.util.ChatCodeUtil;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values come from the stored item by key through getString, getInt, getLong, getBoolean and
 * getStringList. The inherited boardId, itemId and apiClient tag the handles and send the
 * requests.
 */
public class Feed extends Item {
    /**
     * Log tag for the warnings that getActor2 and getOwnerDelegate write when no member is
     * available.
     */
    private static final String TAG = "e";

    /**
     * Cached feed type read from the "type" key. Zero means not read yet, so getType reads the
     * store again on every call while the cached value is still 0.
     */
    private int type = 0;
    /**
     * Set only from outside through setProgressStatus; getProgressPercent acts on 10 and 30 and
     * treats every other value as no progress.
     */
    private int progressStatus = 0;
    /**
     * Type used instead of the stored one while offline; only setType writes it, and setType
     * requires offline.
     */
    private int offlineType;
    /**
     * The handle fields below are caches. Each getter rebuilds its handle when the stored id
     * differs from the cached handle's id and clears it when the id is missing.
     */
    private UserBinder userboard;
    private UserBinder meet;
    private Page firstPage;
    private Workflow workflow;
    private BinderMember actor;
    private BinderMember ownerDelegate;
    /**
     * When true, actor, owner delegate, type, created and updated times, and the flow and board
     * comments come from fields instead of the store.
     */
    private boolean offline;
    private long updatedTime;
    private long createdTime;
    private BinderFile file;
    private Transaction transaction;
    private Transaction activityTransaction;
    private Attachment folder;
    private Room meetingSettings;
    private Comment flowComment;
    private Comment pageComment;
    private Comment boardComment;
    private CommentPosition pagePositionComment;
    private Attachment2 resource;
    private Attachment2 originalResource;
    private Document2 feedSignatureFile;
    private Document2 feedOriginalSignatureFile;
    private SigningRequest feedSignatureSignee;
    private List<Attachment2> emailAttachments;
    private Task todo;
    private Comment todoComment;
    private Task activityTodo;
    /**
     * Fraction set by setProgress; getProgressPercent multiplies it by 100 while progressStatus is
     * 10.
     */
    private float progress;

    /**
     * Online by default, so the offline-only setters throw on a feed made this way.
     */
    public Feed() {
        this(false);
    }

    public Feed(boolean isOffline) {
        offline = isOffline;
    }

    /**
     * Builds a bare handle with only ids set; getters then read whatever the inherited store holds
     * for that item and board.
     */
    public static Feed create(String itemId, String boardId) {
        Feed feed = new Feed();
        feed.setId(itemId);
        feed.setBoardId(boardId);
        return feed;
    }

    /**
     * Linear search that fetchEmailAttachments uses to skip ids already collected. Null entries
     * are passed over, and a null or empty list gives null.
     */
    private Attachment2 findEmailAttachmentById(String attachId) {
        if (emailAttachments != null && !emailAttachments.isEmpty()) {
            for (Attachment2 atta : emailAttachments) {
                if (atta != null && Objects.equals(atta.getId(), attachId)) {
                    return atta;
                }
            }
        }
        return null;
    }

    /**
     * Reads the "resource" id and returns a cached Attachment2 for it. The same instance comes
     * back while the id is unchanged, a new one when it changes, and null when the id is empty.
     */
    public Attachment2 getResource() {
        String resId = super.getString("resource");
        if (!TextUtils.isEmpty(resId)) {
            if (resource == null || !Objects.equals(resource.getId(), resId)) {
                resource = new Attachment2();
                resource.setId(resId);
                resource.setBoardId(boardId);
            }
        } else {
            resource = null;
        }

        return resource;
    }

    /**
     * Never returns null. A missing value and text that fails to parse as JSON both yield an empty
     * JSONObject; the parse failure is only printed. isPendingWithoutStatus relies on that empty
     * result.
     */
    public JSONObject getDisplayStatus() {
        JSONObject result = null;
        String displayStatus = super.getString("display_status");

        try {
            if (!TextUtils.isEmpty(displayStatus)) {
                result = new JSONObject(displayStatus);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (result == null) {
            result = new JSONObject();
        }

        return result;
    }

    /**
     * Uses the resource handle's path as the name, and gives null when the feed has no resource.
     */
    public String getResourceName() {
        String resName = null;
        Attachment2 resource = getResource();
        if (resource != null) {
            resName = resource.getPath();
        }

        return resName;
    }

    public String getSignatureName() {
        return super.getString("signature_name");
    }

    public String getEmailSubject() {
        return super.getString("email_subject");
    }

    /**
     * Same cache-by-id rule as getResource, keyed by "feed_signature_file". getActor2,
     * getBaseObject, getSignatureFile and getForm all go through here.
     */
    public Document2 getFeedSignatureFile() {
        String id = super.getString("feed_signature_file");
        if (!TextUtils.isEmpty(id)) {
            if (feedSignatureFile == null || !Objects.equals(feedSignatureFile.getId(), id)) {
                feedSignatureFile = new Document2();
                feedSignatureFile.setId(id);
                feedSignatureFile.setBoardId(boardId);
            }
        } else {
            feedSignatureFile = null;
        }
        return feedSignatureFile;
    }

    /**
     * False when there is no actor. Otherwise the member's own done state decides, and getActor2
     * may take that member from the signature file.
     */
    public boolean isActorDone() {
        BinderMember actor = getActor2();
        return actor != null && actor.isDone();
    }

    /**
     * Same cache-by-id rule as getResource, keyed by "feed_original_signature_file".
     */
    public Document2 getFeedOriginalSignatureFile() {
        String id = super.getString("feed_original_signature_file");
        if (!TextUtils.isEmpty(id)) {
            if (feedOriginalSignatureFile == null || !Objects.equals(feedOriginalSignatureFile.getId(), id)) {
                feedOriginalSignatureFile = new Document2();
                feedOriginalSignatureFile.setId(id);
                feedOriginalSignatureFile.setBoardId(boardId);
            }
        } else {
            feedOriginalSignatureFile = null;
        }
        return feedOriginalSignatureFile;
    }

    /**
     * Unlike the cached getters, this builds a new Binder2 on every call, so two calls return
     * different instances for the same id. It returns null when the id is empty.
     */
    public Binder2 getSignatureReference() {
        String id = super.getString("signature_reference");

        Binder2 ref = null;
        if (!TextUtils.isEmpty(id)) {
            ref = new Binder2();
            ref.setId(id);
            ref.setBoardId(boardId);
        }

        return ref;
    }

    /**
     * Same cache-by-id rule as getResource, keyed by "original_resource"; getFallbackAttachment
     * returns this handle.
     */
    public Attachment2 getOriginalResource() {
        String id = super.getString("original_resource");
        if (!TextUtils.isEmpty(id)) {
            if (originalResource == null || !Objects.equals(originalResource.getId(), id)) {
                originalResource = new Attachment2();
                originalResource.setId(id);
                originalResource.setBoardId(boardId);
            }
        } else {
            originalResource = null;
        }

        return originalResource;
    }

    /**
     * Same cache-by-id rule, producing a SigningRequest from "feed_signature_signee".
     */
    public SigningRequest getFeedSignatureSignee() {
        String id = super.getString("feed_signature_signee");
        if (!TextUtils.isEmpty(id)) {
            if (feedSignatureSignee == null || !Objects.equals(feedSignatureSignee.getId(), id)) {
                feedSignatureSignee = new SigningRequest();
                feedSignatureSignee.setId(id);
                feedSignatureSignee.setBoardId(boardId);
            }
        } else {
            feedSignatureSignee = null;
        }
        return feedSignatureSignee;
    }

    public Task getTodo() {
        String id = super.getString("todo");
        if (!TextUtils.isEmpty(id)) {
            if (todo == null || !Objects.equals(todo.getId(), id)) {
                todo = new Task();
                todo.setId(id);
                todo.setBoardId(boardId);
            }
        } else {
            todo = null;
        }

        return todo;
    }

    /** The comment of a to-do feed that this feed is about (see getTodoComment). */
    public Comment getCommentSequence() {
        return getTodoComment();
    }

    public Comment getTodoComment() {
        String id = super.getString("todo_comment");
        if (!TextUtils.isEmpty(id)) {
            if (todoComment == null || !Objects.equals(todoComment.getId(), id)) {
                todoComment = new Comment();
                todoComment.setId(id);
                todoComment.setBoardId(boardId);
            }
        } else {
            todoComment = null;
        }

        return todoComment;
    }

    public long getTodoDueDate() {
        return super.getLong("todo_due_date");
    }

    /**
     * Builds a new Binder2 on each call. getReferenceItems uses it for type 606, and
     * getRelatedObjects, getTodoContainer also use it.
     */
    public Binder2 getTodoReference() {
        String id = super.getString("todo_reference");

        Binder2 ref = null;
        if (!TextUtils.isEmpty(id)) {
            ref = new Binder2();
            ref.setId(id);
            ref.setBoardId(boardId);
        }

        return ref;
    }

    public boolean isTodoFeed() {
        return super.getBoolean("is_todo_feed");
    }

    public boolean isTodoAttachmentDeleted() {
        return super.getBoolean("todo_attachment_is_deleted");
    }

    /**
     * Same cache-by-id rule, keyed by "first_page"; getPage and getRelatedObjects return this
     * handle.
     */
    public Page getFirstPage() {
        String id = super.getString("first_page");
        if (!TextUtils.isEmpty(id)) {
            if (firstPage == null || !Objects.equals(firstPage.getId(), id)) {
                firstPage = new Page();
                firstPage.setId(id);
                firstPage.setBoardId(boardId);
            }
        } else {
            firstPage = null;
        }

        return firstPage;
    }

    public int getPagesCount() {
        return super.getInt("pages_count");
    }

    /**
     * Sends a RETRIEVE_LIST request for the "pages" property under a fresh random request id. The
     * returned list is the one the callback appends to, so it holds pages only once that callback
     * has run with a SUCCESS response.
     */
    public List<Page> fetchPages() {
        final List<Page> pages = new ArrayList<>();
        String reqId = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(reqId);
        request.setItemId(itemId);
        request.setBoardId(boardId);
        request.addParam("property", "pages");

        apiClient.send(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                // Any other status leaves the list as it is, with no error passed back.
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    // A response without a "pages" list adds nothing.
                    List<ResponseData> pageData = data.getDataList("pages");
                    if (pageData != null) {
                        for (ResponseData d : pageData) {
                            String id = d.getString("id");
                            Page p = new Page();
                            p.setId(id);
                            p.setBoardId(boardId);
                            pages.add(p);
                        }
                    }
                }
            }
        });

        return pages;
    }

    /**
     * Builds a new Flow on each call and returns null when no id is stored; getFlowTitle then
     * falls back to the title.
     */
    public Flow getFlow() {
        String id = super.getString("flow");

        Flow flow = null;
        if (!TextUtils.isEmpty(id)) {
            flow = new Flow();
            flow.setId(id);
            flow.setBoardId(boardId);
        }

        return flow;
    }

    public boolean isFlowAttachmentDeleted() {
        return super.getBoolean("flow_attachment_is_deleted");
    }

    public boolean isFlowReply() {
        return super.getBoolean("is_flow_reply");
    }

    public Comment getFlowComment() {
        // Offline, the cached field is returned unchanged, holding whatever it had when the feed
        // went offline.
        if (!offline) {
            String id = super.getString("flow_comment");
            if (!TextUtils.isEmpty(id)) {
                if (flowComment == null || !Objects.equals(flowComment.getId(), id)) {
                    flowComment = new Comment();
                    flowComment.setId(id);
                    flowComment.setBoardId(boardId);
                }
            } else {
                flowComment = null;
            }
        }

        return flowComment;
    }

    /**
     * Offline, returns the value given to setBoardComment; online, returns a handle for the stored
     * "board_comment" id. hasComment and getDisplayText depend on it.
     */
    public Comment getBoardComment() {
        if (!offline) {
            String id = super.getString("board_comment");
            if (!TextUtils.isEmpty(id)) {
                if (boardComment == null || !Objects.equals(boardComment.getId(), id)) {
                    boardComment = new Comment();
                    boardComment.setId(id);
                    boardComment.setBoardId(boardId);
                }
            } else {
                boardComment = null;
            }
        }

        return boardComment;
    }

    /**
     * Same cache-by-id rule, keyed by "page_comment"; getComment and getReplyComment both return
     * this handle.
     */
    public Comment getPageComment() {
        String id = super.getString("page_comment");
        if (!TextUtils.isEmpty(id)) {
            if (pageComment == null || !Objects.equals(pageComment.getId(), id)) {
                pageComment = new Comment();
                pageComment.setId(id);
                pageComment.setBoardId(boardId);
            }
        } else {
            pageComment = null;
        }

        return pageComment;
    }

    /**
     * Same cache-by-id rule, producing a CommentPosition from "page_position_comment".
     */
    public CommentPosition getPagePositionComment() {
        String id = super.getString("page_position_comment");
        if (!TextUtils.isEmpty(id)) {
            if (pagePositionComment == null || !Objects.equals(pagePositionComment.getId(), id)) {
                pagePositionComment = new CommentPosition();
                pagePositionComment.setId(id);
                pagePositionComment.setBoardId(boardId);
            }
        } else {
            pagePositionComment = null;
        }

        return pagePositionComment;
    }

    public boolean isPositionComment() {
        return super.getBoolean("is_position_comment");
    }

    public boolean isPositionCommentReply() {
        return super.getBoolean("is_position_comment_reply");
    }

    /**
     * Returns null whatever the feed holds.
     */
    public String getDefaultValue() {
        return null;
    }

    public boolean hasActor() {
        return super.getBoolean("has_actor");
    }

    /**
     * Online, an empty "actor" id yields a BinderMember with no id rather than null. Offline, the
     * field set by setActor comes back as it stands, which may be null.
     */
    public BinderMember getActor2() {
        // Signature feeds in state 30 take the actor from the signature file.
        if (getType() == 1200) {
            Document2 doc = getFeedSignatureFile();
            if (doc != null && doc.getProgressStatus() == 30) {
                return doc.getActor();
            }
        }

        // Stays null offline, so the warnings below log a null id in that case.
        String id = null;
        if (!offline) {
            id = super.getString("actor");
            if (!TextUtils.isEmpty(id)) {
                if (actor == null || !Objects.equals(actor.getId(), id)) {
                    actor = new BinderMember();
                    actor.setId(id);
                    actor.setBoardId(boardId);
                }
            } else {
                // While the id is empty, a fresh id-less member is made on every call and replaces
                // any cached actor.
                actor = new BinderMember();
            }
        }

        // Can only be reached offline with no actor set, because the online branch always assigns
        // a member.
        if (actor == null) {
            Log.w(TAG, "getActor(), id={}", id);
            Log.w(TAG, "getActor(), mIsOffline={}", offline);
            Log.w(TAG, "getActor(), feed type={}", getType());
        }

        return actor;
    }

    /**
     * Follows the same rules as getActor2 but has no signature-file shortcut. Offline, it returns
     * the cached field as it stands.
     */
    public BinderMember getOwnerDelegate() {
        String id = null;
        if (!offline) {
            id = super.getString("owner_delegate");
            if (!TextUtils.isEmpty(id)) {
                if (ownerDelegate == null || !Objects.equals(ownerDelegate.getId(), id)) {
                    ownerDelegate = new BinderMember();
                    ownerDelegate.setId(id);
                    ownerDelegate.setBoardId(boardId);
                }
            } else {
                ownerDelegate = new BinderMember();
            }
        }

        // As in getActor2, null is possible only offline.
        if (ownerDelegate == null) {
            Log.w(TAG, "getDelegate(), id={}", id);
            Log.w(TAG, "getDelegate(), mIsOffline={}", offline);
            Log.w(TAG, "getDelegate(), feed type={}", getType());
        }
        return ownerDelegate;
    }

    public boolean isServerFeed() {
        return super.getBoolean("is_server_feed");
    }

    public String getViewTokensToken() {
        return super.getString("view_tokens_token");
    }

    /**
     * Builds a new member from "view_token_actor_file_as" on each call, or returns null when that
     * id is empty.
     */
    public BinderMember getViewTokenActor() {
        String id = super.getString("view_token_actor_file_as");
        BinderMember actor = null;
        if (!TextUtils.isEmpty(id)) {
            actor = new BinderMember();
            actor.setId(id);
            actor.setBoardId(boardId);
        }
        return actor;
    }

    public long getSessionRecordingSequence() {
        return super.getLong("session_recording_sequence");
    }

    public String getSessionRecordingName() {
        return super.getString("session_recording_name");
    }

    public boolean isMeetFeed() {
        return super.getBoolean("is_meet_feed");
    }

    public boolean isMeetDeleted() {
        return super.getBoolean("is_meet_deleted");
    }

    public long getMeetStartedTime() {
        return super.getLong("meet_started_time");
    }

    public long getMeetEndedTime() {
        return super.getLong("meet_ended_time");
    }

    public String getMeetTopic() {
        return super.getString("meet_topic");
    }

    public int getMeetLastStatus() {
        return super.getInt("meet_last_status");
    }

    /**
     * Picks the reference by type: 606 uses the to-do reference, 1206 the signature reference and
     * 1231 the transaction reference, each copied from listReferenceFiles. Any other type, or a
     * missing reference, returns null rather than an empty list.
     */
    public List<BinderEntity> getReferenceItems() {
        List<BinderEntity> items = null;

        int type = getType();
        if (type == 606) {
            Binder2 todoRef = getTodoReference();
            if (todoRef != null) {
                items = new ArrayList<>(todoRef.listReferenceFiles());
            }
        } else if (type == 1206) {
            Binder2 signatureRef = getSignatureReference();
            if (signatureRef != null) {
                items = new ArrayList<>(signatureRef.listReferenceFiles());
            }
        } else if (type == 1231) {
            Binder2 transactionRef = getTransactionReference();
            if (transactionRef != null) {
                items = new ArrayList<>(transactionRef.listReferenceFiles());
            }
        }

        return items;
    }

    /**
     * Cached by id like the others, but tagged with the user board id from apiClient rather than
     * the feed's board.
     */
    public UserBinder getMeet() {
        String id = super.getString("meet");
        if (!TextUtils.isEmpty(id)) {
            if (meet == null || !Objects.equals(meet.getId(), id)) {
                meet = new UserBinder();
                meet.setId(id);
                meet.setBoardId(apiClient.getUserBoardId());
            }
        } else {
            meet = null;
        }

        return meet;
    }

    /**
     * Never returns null. A stored id replaces the cached binder when the ids differ. With no
     * stored id, a previous binder is kept if one exists, else one with an empty id is made; both
     * use apiClient's user board id.
     */
    public UserBinder getUserboard() {
        String id = super.getString("userboard");
        if (!TextUtils.isEmpty(id)) {
            if (userboard == null || !Objects.equals(id, userboard.getId())) {
                userboard = new UserBinder(apiClient.getUserBoardId(), id);
            }
        }

        if (userboard == null) {
            userboard = new UserBinder(apiClient.getUserBoardId(), "");
        }

        return userboard;
    }

    /**
     * Relies on getUserboard never returning null.
     */
    public MeetingSettings getBoardMeetingSettings() {
        UserBinder userBinder = getUserboard();
        return userBinder.getBoard();
    }

    public boolean isFavorite() {
        return super.getBoolean("is_favorite");
    }

    public String getBoardName() {
        return super.getString("board_name");
    }

    public String getFeedBoardId() {
        return super.getString("board_id");
    }

    /**
     * Makes a new list and new BinderFile handles on each call, in stored order; the list is empty
     * when "files" is absent.
     */
    public List<BinderFile> getFiles() {
        List<BinderFile> files = new ArrayList<>();
        ArrayList<String> fileIds = super.getStringList("files");
        if (fileIds != null) {
            for (String fileId: fileIds) {
                BinderFile file = new BinderFile();
                file.setId(fileId);
                file.setBoardId(boardId);
                files.add(file);
            }
        }

        return files;
    }

    /**
     * Narrows the stored long to int; values beyond the int range wrap.
     */
    public int getFilesCount() {
        return (int) super.getLong("files_count");
    }

    /**
     * True for type 1222 when the display status is missing, empty or unparseable, because
     * getDisplayStatus turns all three into an object of length 0.
     */
    public boolean isPendingWithoutStatus() {
        return (getType() == 1222) && (getDisplayStatus().length() == 0);
    }

    public int getTransactionStatus() {
        return super.getInt("transaction_status");
    }

    /**
     * Caches the result of Transaction.create(boardId, id), replacing it when the stored id
     * changes and clearing it when the id is absent.
     */
    public Transaction getTransaction() {
        String id = super.getString("transaction");
        if (!TextUtils.isEmpty(id)) {
            if (transaction == null || !Objects.equals(transaction.getId(), id)) {
                transaction = Transaction.create(boardId, id);
            }
        } else {
            transaction = null;
        }

        return transaction;
    }

    public Task getActivityTodo() {
        String id = super.getString("activity_todo");
        if (!TextUtils.isEmpty(id)) {
            if (activityTodo == null || !Objects.equals(activityTodo.getId(), id)) {
                activityTodo = new Task();
                activityTodo.setId(id);
                activityTodo.setBoardId(boardId);
            }
        } else {
            activityTodo = null;
        }

        return activityTodo;
    }

    /**
     * Clears and reuses the same list on each call, so a list returned earlier is emptied too. It
     * then sends RETRIEVE_LIST for "email_attachment_files", and the callback appends new handles
     * to that list.
     */
    public List<Attachment2> fetchEmailAttachments() {
        if (emailAttachments == null) {
            emailAttachments = new ArrayList<>();
        }
        emailAttachments.clear();

        final String reqId = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(reqId);
        request.setItemId(itemId);
        request.setBoardId(boardId);
        request.addParam("property", "email_attachment_files");

        apiClient.send(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    List<ResponseData> atta = data.getDataList("email_attachment_files");
                    if (atta != null) {
                        for (ResponseData d : atta) {
                            String attaId = d.getString("id");
                            // Skips ids already collected, so an id repeated within one response
                            // is added once. For ids a, b, a, two attachments are added.
                            if (findEmailAttachmentById(attaId) == null) {
                                Attachment2 a = new Attachment2();
                                a.setBoardId(boardId);
                                a.setId(attaId);
                                emailAttachments.add(a);
                            }
                        }
                    }
                }
            }
        });

        return emailAttachments;
    }

    public final String getWorkflowUpdateAction() {
        return getString("workflow_update_action");
    }

    public boolean isTransactionAttachmentDeleted() {
        return super.getBoolean("transaction_attachment_is_deleted");
    }

    public final long getTransactionExpirationDate() {
        return getLong("transaction_expiration_date");
    }

    public int getTransactionType() {
        return getInt("transaction_type");
    }

    public final int getRequestingUserStatus() {
        return getInt("requesting_user_status");
    }

    public final String getCustomResult() {
        return getString("custom_result");
    }

    public boolean isFeedSelfSign() {
        return super.getBoolean("feed_is_self_sign");
    }

    public String getCurrentUserId() {
        return super.getString("current_user_id");
    }

    public String getCurrentUserToken() {
        return super.getString("current_user_token");
    }

    public boolean isOffline() {
        return offline;
    }

    public boolean isSignatureAttachmentDeleted() {
        return super.getBoolean("signature_attachment_is_deleted");
    }

    /**
     * Cached through Transaction.create like getTransaction, keyed by "activity_transaction".
     */
    public Transaction getActivityTransaction() {
        String id = super.getString("activity_transaction");
        if (!TextUtils.isEmpty(id)) {
            if (activityTransaction == null || !Objects.equals(activityTransaction.getId(), id)) {
                activityTransaction = Transaction.create(boardId, id);
            }
        } else {
            activityTransaction = null;
        }

        return activityTransaction;
    }

    /**
     * Returns an immutable empty list when there is no activity transaction, so callers can
     * iterate without a null check.
     */
    public List<Transaction.TransactionStep> getActivityTransactionSteps() {
        Transaction transaction = getActivityTransaction();
        if (transaction == null) {
            return Collections.emptyList();
        }

        return transaction.getSteps();
    }

    /**
     * Builds a new member on each call through the two-argument constructor; returns null when the
     * id is empty.
     */
    public final BinderMember getRequestingUser() {
        String userId = getString("requesting_user");
        if (!TextUtils.isEmpty(userId)) {
            return new BinderMember(boardId, userId);
        }
        return null;
    }

    /**
     * The first member of getEffectedUsers in stored order, or null when there are none.
     */
    public BinderMember getFirstEffectedUser() {
        List<BinderMember> users = getEffectedUsers();
        if (users != null && !users.isEmpty()) {
            return users.get(0);
        }
        return null;
    }

    /**
     * Returns an immutable empty list when the key is absent. Otherwise it makes one new member
     * per stored id in stored order, keeping duplicates.
     */
    public List<BinderMember> getEffectedUsers() {
        ArrayList<String> userIds = getStringList("effected_users");
        if (userIds == null) {
            return Collections.emptyList();
        }

        List<BinderMember> users = new ArrayList<>(userIds.size());
        for (String userId : userIds) {
            users.add(new BinderMember(boardId, userId));
        }
        return users;
    }

    /**
     * With progressStatus 10 and progress 0.4, the result is 40.0. Status 30 gives 100.0 whatever
     * progress holds, and any other status gives 0.
     */
    public float getProgressPercent() {
        float progress = 0.0f;

        switch (progressStatus) {
            case 10:
                progress = this.progress * 100.0f;
                break;
            case 30:
                progress = 100.0f;
                break;
            default:
                break;
        }

        return progress;
    }

    public String getTitle() {
        return super.getString("title");
    }

    public String getSenderEmail() {
        return super.getString("sender_email");
    }

    public int getDeletedWorkflowStepsCount() {
        return getInt("deleted_workflow_steps_count");
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public int getPinnedContentType() {
        return super.getInt("pinned_content_type");
    }

    public long getFeedSequence() {
        return super.getLong("feed_sequence");
    }

    /**
     * Reassign workflow/transaction object type.
     *
     * @return an empty string if details of the workflow/transaction is missing.
     */
    public String getReassignObjectType() {
        // A stored type other than "workflow_step" or "transaction" is returned as read, including
        // null.
        String objType = super.getString("reassign_object_type");

        if (TextUtils.equals(objType, "workflow_step")) {
            WorkflowStep step = getWorkflowStep();
            if (step == null) {
                return "";
            }

            // A step's type picks the name, so a step of type 50 gives "signature". Unlisted step
            // types fall to "transaction".
            int subType = step.getStepType();
            switch (subType) {
                case 40:
                    objType = "approval";
                    break;
                case 41:
                    objType = "acknowledge";
                    break;
                case 50:
                    objType = "signature";
                    break;
                case 60:
                    objType = "todo";
                    break;
                case 20:
                    objType = "form";
                    break;
                case 31:
                    objType = "meet_request";
                    break;
                case 72:
                    objType = "launch_web_app";
                    break;
                case 30:
                    objType = "file_request";
                    break;
                case 73:
                    // Type 73 depends on the provider: "Jumio" in any letter case gives
                    // "integration", anything else "transaction".
                    if ("Jumio".equalsIgnoreCase(step.getProvider())) {
                        objType = "integration";
                    } else {
                        objType = "transaction";
                    }
                    break;
                case 74:
                    objType = "transaction_todo";
                    break;
                default:
                    objType = "transaction";
                    break;
            }
        } else if (TextUtils.equals(objType, "transaction")) {
            Transaction transaction = getTransaction();
            if (transaction == null) {
                return "";
            }

            // Transaction types use their own table, so one number can give another name. Here 40
            // means "meet_request", while for a step 40 means "approval".
            int subType = transaction.getType();

            switch (subType) {
                case 10:
                    objType = "approval";
                    break;
                case 20:
                    objType = "acknowledge";
                    break;
                case 30:
                    objType = "file_request";
                    break;
                case 40:
                    objType = "meet_request";
                    break;
                case 77:
                    objType = "launch_web_app";
                    break;
                case 50:
                    objType = "form";
                    break;
                case 78:
                    objType = "integration";
                    break;
                case 79:
                    objType = "transaction_todo";
                    break;
                default:
                    objType = "transaction";
                    break;
            }
        }

        return objType;
    }

    /**
     * Both this and isTransactionInProgress require type 1222; they differ only in transaction
     * status, 0 here and 10 there.
     */
    public boolean isTransactionUnstarted() {
        return (getType() == 1222) && (getTransactionStatus() == 0);
    }

    public boolean isTransactionInProgress() {
        return (getType() == 1222) && (getTransactionStatus() == 10);
    }

    public long getTimestamp() {
        return super.getLong("timestamp");
    }

    /**
     * Builds a new WorkflowStep on each call. getReassignObjectType returns "" when this is null.
     */
    public WorkflowStep getWorkflowStep() {
        String id = super.getString("workflow_step");
        WorkflowStep step = null;
        if (!TextUtils.isEmpty(id)) {
            step = new WorkflowStep(boardId, id);
        }
        return step;
    }

    /** Whether the signed-in user is who did what the feed tells. */
    public boolean isSentFromMyself() {
        // False when there is no actor. Online with no stored actor, the id-less member's isMyself
        // decides.
        BinderMember actor = getActor2();
        return actor != null && actor.isMyself();
    }

    /**
     * Leaves the name lookup to ChatCodeUtil, passing this whole feed.
     */
    public String getActorName() {
        return ChatCodeUtil.getActorName(this);
    }

    public BinderMember getActor() {
        return getActor2();
    }

    /** The steps of the transaction acted on (see getActivityTransactionSteps). */
    public List<Transaction.TransactionStep> getSteps() {
        return getActivityTransactionSteps();
    }

    /** The transaction step the feed tells of (one manually completed ...), or null. */
    public Transaction.TransactionStep getStep() {
        String id = super.getString("transaction_step");
        return TextUtils.isEmpty(id) ? null : new Transaction.TransactionStep(boardId, id);
    }

    /** The record of the action taken on that step, or null. */
    public Transaction.TransactionStepLog getStepLog() {
        String id = super.getString("transaction_step_log");
        return TextUtils.isEmpty(id) ? null : new Transaction.TransactionStepLog(boardId, id);
    }

    /**
     * Builds a new Binder2 on each call. getBinderRef and getTransactionContainer return it, and
     * getReferenceItems uses it for type 1231.
     */
    public Binder2 getTransactionReference() {
        String id = super.getString("transaction_reference");
        Binder2 ref = null;
        if (!TextUtils.isEmpty(id)) {
            ref = new Binder2();
            ref.setId(id);
            ref.setBoardId(boardId);
        }

        return ref;
    }

    public long getFlowDueDate() {
        return super.getLong("flow_due_date");
    }

    /**
     * Returns null, not an empty list, when the key is absent or its list is empty, since the
     * result list is only made for the first id.
     */
    public List<Transaction.TransactionStep> getTransactionSteps() {
        List<Transaction.TransactionStep> transactionSteps = null;

        ArrayList<String> transactionStepsIds = super.getStringList("transaction_steps");
        if (transactionStepsIds != null) {
            for (String id : transactionStepsIds) {
                Transaction.TransactionStep step = new Transaction.TransactionStep(boardId, id);
                if (transactionSteps == null) {
                    transactionSteps = new ArrayList<>();
                }
                transactionSteps.add(step);
            }
        }

        return transactionSteps;
    }

    /**
     * Same cache-by-id rule, building the Workflow with the two-argument constructor.
     */
    public Workflow getWorkflow() {
        String id = super.getString("workflow");
        if (!TextUtils.isEmpty(id)) {
            if (workflow == null || !Objects.equals(workflow.getId(), id)) {
                workflow = new Workflow(boardId, id);
            }
        } else {
            workflow = null;
        }

        return workflow;
    }

    /**
     * Same null rule as getTransactionSteps: no stored ids means null.
     */
    public List<Transaction.TransactionStepLog> getTransactionStepLogs() {
        List<Transaction.TransactionStepLog> transactionStepLogs = null;

        ArrayList<String> logIds = super.getStringList("transaction_step_logs");
        if (logIds != null) {
            for (String id : logIds) {
                Transaction.TransactionStepLog step = new Transaction.TransactionStepLog(boardId, id);
                if (transactionStepLogs == null) {
                    transactionStepLogs = new ArrayList<>();
                }
                transactionStepLogs.add(step);
            }
        }

        return transactionStepLogs;
    }

    public void setProgressStatus(int status) {
        progressStatus = status;
    }

    public int getProgressStatus() {
        return progressStatus;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * Offline returns offlineType without touching the cache. Online reads "type" once and keeps
     * it, but a stored 0 is read again on each call.
     */
    public int getType() {
        if (offline) {
            return offlineType;
        }

        if (type == 0) {
            type = getInt("type");
        }

        return type;
    }

    /**
     * Prefers the folder handle's name and reads "folder_name" only when no folder id is stored.
     */
    public String getFolderName() {
        String fName = null;
        Attachment fAtta = getFolder();
        if (fAtta != null) {
            fName = fAtta.getName();
        } else {
            fName = super.getString("folder_name");
        }

        return fName;
    }

    public Attachment getFolder() {
        String id = super.getString("folder");
        if (!TextUtils.isEmpty(id)) {
            if (folder == null || !Objects.equals(folder.getId(), id)) {
                folder = new Attachment();
                folder.setId(id);
                folder.setBoardId(boardId);
            }
        } else {
            folder = null;
        }

        return folder;
    }

    /**
     * Returns the stored name as is, without consulting the file handle as getFileName does.
     */
    public String getStoredFileName() {
        return super.getString("file_name");
    }

    /**
     * Prefers the file handle's name and reads the stored "file_name" only when no file id is
     * stored.
     */
    public String getFileName() {
        String fName;
        BinderFile f = getFile();
        if (f != null) {
            fName = f.getFileName();
        } else {
            fName = super.getString("file_name");
        }

        return fName;
    }

    /** The pages the feed is about: its own page list, else its file's pages. */
    public List<Page> getPages() {
        // Each page is tagged through setBinderId and setItemId rather than the setId and
        // setBoardId used elsewhere.
        List<Page> pages = new ArrayList<>();
        for (String id : getStringList("pages")) {
            Page page = new Page();
            page.setBinderId(boardId);
            page.setItemId(id);
            pages.add(page);
        }
        // The file's pages are used only when "pages" lists nothing. getFile returns its cached
        // handle, so both calls see the same file.
        if (pages.isEmpty() && getFile() != null) pages.addAll(getFile().getPages());
        return pages;
    }

    /** The file posted with the feed, when there is one. */
    public Attachment2 getAttachment() {
        return resource("attachment");
    }

    /** The resource to open when the feed has no attachment of its own (its original upload). */
    public Attachment2 getFallbackAttachment() {
        return getOriginalResource();
    }

    /**
     * Builds a new Attachment2 on each call, with the id set through setItemId; returns null when
     * the key is empty.
     */
    private Attachment2 resource(String key) {
        String id = super.getString(key);
        if (TextUtils.isEmpty(id)) return null;
        Attachment2 a = new Attachment2();
        a.setBoardId(boardId);
        a.setItemId(id);
        return a;
    }

    /**
     * Same cache-by-id rule, keyed by "file"; getFileName and getPages depend on it.
     */
    public BinderFile getFile() {
        String id = super.getString("file");
        if (!TextUtils.isEmpty(id)) {
            if (file == null || !Objects.equals(file.getId(), id)) {
                file = new BinderFile();
                file.setId(id);
                file.setBoardId(boardId);
            }
        } else {
            file = null;
        }

        return file;
    }

    /**
     * Online, reads "created_time" into the field on every call. After a switch to offline, the
     * last value read stays until setCreatedTime changes it.
     */
    public long getCreatedTime() {
        if (!offline) {
            createdTime = super.getLong("created_time");
        }

        return createdTime;
    }

    /**
     * Same rule as getCreatedTime, for "updated_time" and setUpdatedTime.
     */
    public long getUpdatedTime() {
        if (!offline) {
            updatedTime = super.getLong("updated_time");
        }

        return updatedTime;
    }

    public String getSessionRecordingUrl() {
        return super.getString("session_recording_url");
    }

    /**
     * Keyed by the feed's own board id rather than a stored value. A new Room is made whenever
     * that id changes, and on every call when it is empty.
     */
    public Room getMeetingSettings() {
        String id = getBoardId();
        if (!TextUtils.isEmpty(id)) {
            if (meetingSettings == null || !Objects.equals(id, meetingSettings.getBoardId())) {
                meetingSettings = new Room();
                meetingSettings.setBoardId(id);
            }
        } else {
            meetingSettings = new Room();
        }

        return meetingSettings;
    }

    /**
     * Online, getActor2 always returns a member, so this gives a null id when no actor is stored.
     */
    public String getActorId() {
        return getActor2().getId();
    }

    public long getMeetScheduleEndTime() {
        return super.getLong("meet_schedule_end_time");
    }

    public long getMeetScheduleStartTime() {
        return super.getLong("meet_schedule_start_time");
    }

    // ---- the chat presenter's names for what a feed carries ----

    /** A member the feed names by id under key (the assignee, the caller ...), or null. */
    private BinderMember memberAt(String key) {
        // Builds a new member on each call; used by the assignee, caller and owner-member getters.
        String id = super.getString(key);
        if (TextUtils.isEmpty(id)) return null;
        BinderMember m = new BinderMember();
        m.setId(id);
        m.setBoardId(boardId);
        return m;
    }

    /**
     * Builds a new Binder2 on each call; getFlowContainer reads "flow_reference" through it.
     */
    private Binder2 referenceAt(String key) {
        String id = super.getString(key);
        if (TextUtils.isEmpty(id)) return null;
        Binder2 ref = new Binder2();
        ref.setId(id);
        ref.setBoardId(boardId);
        return ref;
    }

    public int getAction() {
        return getInt("action");
    }

    public int getAssignState() {
        return getInt("assign_state");
    }

    public BinderMember getAssignee() {
        return memberAt("assignee");
    }

    public BinderMember getCaller() {
        return memberAt("caller");
    }

    /**
     * Reads the same key as getOwnerDelegate, but returns null when that key is empty and builds a
     * new member on each call.
     */
    public BinderMember getOwnerMember() {
        return memberAt("owner_delegate");
    }

    public BinderMember getTargetUser() {
        return getFirstEffectedUser();
    }

    public List<BinderMember> getMembers() {
        return getEffectedUsers();
    }

    public String getAttachmentName() {
        return getResourceName();
    }

    public Binder2 getBinderRef() {
        return getTransactionReference();
    }

    public Binder2 getFlowContainer() {
        return referenceAt("flow_reference");
    }

    public Binder2 getTodoContainer() {
        return getTodoReference();
    }

    public Binder2 getTransactionContainer() {
        return getTransactionReference();
    }

    public String getTransactionId() {
        Transaction t = getTransaction();
        return t == null ? null : t.getId();
    }

    /** The page comment the feed carries; a reply's is the reply itself. */
    public Comment getComment() {
        return getPageComment();
    }

    public Comment getReplyComment() {
        return getPageComment();
    }

    public boolean isReply() {
        return isPositionCommentReply();
    }

    /**
     * Online, true exactly when a "board_comment" id is stored. Offline, true when the field holds
     * a comment.
     */
    public boolean hasComment() {
        return getBoardComment() != null;
    }

    public Page getPage() {
        return getFirstPage();
    }

    /** The text shown for the feed: its message, else its title. */
    public String getDisplayText() {
        // A board comment whose text is null or empty falls back to the title, just as a missing
        // comment does.
        Comment c = getBoardComment();
        return c != null && !TextUtils.isEmpty(c.getText()) ? c.getText() : getTitle();
    }

    public int getFileCount() {
        return getFilesCount();
    }

    public int getTodoCount() {
        return getInt("todo_count");
    }

    /**
     * Uses the flow's name when a flow id is stored, else the feed's title.
     */
    public String getFlowTitle() {
        Flow flow = getFlow();
        return flow == null ? getTitle() : flow.getName();
    }

    public long getMeetTime() {
        return getMeetScheduleStartTime();
    }

    public String getNewName() {
        return super.getString("new_name");
    }

    public String getSharedName() {
        return super.getString("shared_name");
    }

    public String getUrlFileName() {
        return super.getString("url_file_name");
    }

    public long getSequence() {
        return getFeedSequence();
    }

    public Document2 getSignatureFile() {
        return getFeedSignatureFile();
    }

    public Attachment2 getSnippet() {
        return getResource();
    }

    /** Posted by someone else than the signed-in user. */
    public boolean isIncoming() {
        // False when there is no actor. Online with no stored actor, the id-less member's isMyself
        // decides.
        BinderMember actor = getActor2();
        return actor != null && !actor.isMyself();
    }

    public boolean isInvitation() {
        return getBoolean("is_invitation");
    }

    /** A feed of something a member did (not one the system posted). */
    public boolean isUserActivity() {
        return hasActor();
    }

    /**
     * This and the setters after it throw unless the feed is offline. Construct with Feed(true) or
     * call setOffline(true) first.
     */
    public void setCreatedTime(long createdTime) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }

        this.createdTime = createdTime;
    }

    public void setUpdatedTime(long updatedTime) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }

        this.updatedTime = updatedTime;
    }

    public void setActor(BinderMember actor) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.actor = actor;
    }

    public void setBoardComment(Comment boardComment) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.boardComment = boardComment;
    }

    /**
     * Writes offlineType only, leaving the cached online type alone, so going back online resumes
     * the stored type.
     */
    public void setType(int type) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }

        this.offlineType = type;
    }

    /**
     * Flipping the flag switches the getters between store and fields. Values set while offline
     * stay in the fields until an online read replaces them.
     */
    public void setOffline(boolean val) {
        if (offline != val) {
            offline = val;
        }
    }

    /** The server has this feed (it is not one made offline and still waiting to be sent). */
    public boolean isSynced() {
        return !offline;
    }

    /** The to-do of a to-do feed (types 6xx). */
    public Task getTask() {
        return getTodo();
    }

    /** The signature document of a signature feed (types 12xx). */
    public Document2 getForm() {
        return getFeedSignatureFile();
    }

    /** The object the feed is about: its to-do, transaction, document or comment. */
    public BinderEntity getBaseObject() {
        // The first non-null wins, in the order to-do, transaction, signature file, then the
        // comment ChatCodeUtil picks. A feed with both to-do and transaction ids is threaded by
        // its to-do.
        if (getTodo() != null) {
            return getTodo();
        }
        if (getTransaction() != null) {
            return getTransaction();
        }
        if (getFeedSignatureFile() != null) {
            return getFeedSignatureFile();
        }
        return ChatCodeUtil.getComment(this);
    }

    /** The conversation of the feed. */
    public Room getBinder() {
        // Builds a new Room from getBinderId on each call.
        return new Room(getBinderId());
    }

    /** Feeds about the same object form a thread: the id of that object ("" for none). */
    public String getThreadId() {
        // Gives "" when there is no base object or its id is null, so all such feeds share one
        // thread id.
        BinderEntity base = getBaseObject();
        return base == null || base.getId() == null ? "" : base.getId();
    }

    /** The objects the feed refers to (a to-do's attachment, the first page of a file). */
    public List<Item> getRelatedObjects() {
        // The to-do reference is added before the first page. Each getTodoReference call builds a
        // new Binder2, so the one added is a different instance from the one tested.
        List<Item> related = new ArrayList<>();
        if (getTodoReference() != null) {
            related.add(getTodoReference());
        }
        if (getFirstPage() != null) {
            related.add(getFirstPage());
        }
        return related;
    }

    /**
     * Reads the same "transaction_attachment_is_deleted" flag as isTransactionAttachmentDeleted,
     * so the two always return the same value.
     */
    public boolean isWitnessAttachmentDeleted() {
        return super.getBoolean("transaction_attachment_is_deleted");
    }
}
