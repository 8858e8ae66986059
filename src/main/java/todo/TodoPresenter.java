package todo;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.action.FlowPresenter;

import app.flow2.TextMessagePayload;

import app.meet.BinderTodoListInteractor;
import app.meet.BoardService;
import app.meet.DraftBinderInteractor;
import app.meet.ResultCallback;
import app.meet.TodoAttachmentLoader;
import app.meet.TodoListInteractor;

import app.model.BinderFile;
import app.model.Binder2;
import app.model.Comment;
import app.model.Feed;
import app.model.Item;
import app.model.Page;
import app.model.Room;
import app.model.Task;
import app.model.TodoListItem;
import app.model.User;
import app.model.UserBinder;

import app.util.TransactionHelper;

import command.Command;

import callback.ValueCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import livechat.ChatFeedImpl;
import livechat.ClientDelegate;

import event.BusEvent;

import emoji.ReplacementMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import model.FeedActivity;

public class TodoPresenter extends
    FlowPresenter<TodoView, Task> implements BoardService.BoardListener {
    /**
     * Tag passed to every log call in this presenter.
     */
    static final String TAG2 = "m";

    /**
     * Set by initWithTodo and by the fetchTodo result in loadBinderTodo, and returned by getTodo;
     * onStateChanged swaps baseObject without touching it, so the two can differ.
     */
    private Task todo;
    /**
     * Null until fetchDraft in loadBinderTodo succeeds; it is stored before the nested to-do
     * fetch, so it is kept even if that fetch fails.
     */
    private Room draftBinder;

    /**
     * Chooses the loading path in onStateChanged, so setFromMyTodoList must be called before the
     * state change arrives.
     */
    private boolean fromMyTodoList = false;

    /**
     * Null until initTodoInteractor runs with a base object; each run replaces it with a fresh
     * service.
     */
    BoardService boardService;
    /**
     * Recorded by copyOrMoveTo and read only when a copy succeeds in processEvent: true also
     * refreshes the source board and closes the screen, false keeps the screen open.
     */
    boolean isMove;

    /**
     * Nothing is reloaded on resume; loading is driven by onStateChanged instead.
     */
    @Override
    public void onResume() {
    }

    public void onCount(int i) {

    }

    /**
     * Needs baseObject; without one it only logs a warning and the old service, if any, stays in
     * place.
     */
    private void initTodoInteractor() {
        if (baseObject != null) {
            if (boardService != null) {
                // The previous service is cleared before it is dropped, so only the new one is
                // wired to this presenter below.
                boardService.clear();
            }
            boardService = createInteractor();

            // This presenter is the BoardListener, so the member, activity and board callbacks
            // further down come from the service attached here.
            boardService.attachListener(baseObject, this);

            boardService.setListener(ClientDelegate.getCustomChatContentProvider());
            ValueCallback<Object> objectListener = ClientDelegate.getObjectListener();
            if (objectListener != null) {
                // When the host app supplies an object listener, every outgoing comment payload
                // passes through bindInteractorCallback; with no listener the observer is set to
                // null.
                boardService.setObserver(payload -> bindInteractorCallback(objectListener, payload));
            } else {
                boardService.setObserver(null);
            }

            // Starts the listing with no callback of its own.
            boardService.listBoards(null);
        } else {
            Log.w(TAG2,
                "initTodoInteractor: no base object!");
        }
    }

    /** The host app sees each outgoing comment first; a null answer holds it back. */
    private static boolean bindInteractorCallback(ValueCallback<Object> objectListener, TextMessagePayload payload) {
        return objectListener.getValue(new ChatFeedImpl(payload.getContent())) != null;
    }

    /**
     * Order matters: the view gets the base object first, then the service is built, and only then
     * can loadComments use it.
     */
    private void loadTodo() {
        if (view != null) {
            view.setTodo(baseObject);
        }

        initTodoInteractor();

        // Mocked base objects skip the feed read.
        if (!isMockedBaseObject()) {
            loadComments();
        }
    }

    /**
     * Success replaces the view's feed with the full list returned; an error is only logged, so
     * the view keeps what it had.
     */
    private void loadComments() {
        if (boardService != null) {
            boardService.listActivities(new ResultCallback<List<Feed>>() {
                @Override
                public void onSuccess(List<Feed> response) {
                    if (view != null) {
                        view.updateFeeds(response);
                    }
                }

                @Override
                public void onError3(int errorCode, String errMsg) {
                    Log.e(TAG2, "loadComments: errorCode={}, message={}", errorCode, errMsg);
                }
            });
        }
    }

    /** Saves the to-do's due date (0 removes it). */
    @Override
    public void updateDueDate(final long time) {
        // Without a service the date is dropped with no log, and no error handler is overridden
        // for this call.
        if (boardService != null) {
            boardService.setNotification(time, false, false, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    Log.i(TAG2, "setDueDate: success");
                }
            });
        }
    }

    /**
     * Hands the time to boardService.setArchived with the flag true; with no service it only logs
     * a warning.
     */
    public void setTimestamp(final long timeInMillis) {
        Log.i(TAG2, "setRemindMe: timeInMillis={}", timeInMillis);
        if (boardService != null) {
            boardService.setArchived(timeInMillis, true, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    Log.i(TAG2, "setRemindMe: success");
                }

                @Override
                public void onError3(int errorCode, String errMsg) {
                    Log.e(TAG2, "setRemindMe: errorCode={}, message={}", errorCode, errMsg);
                }
            });
        } else {
            Log.w(TAG2, "setRemindMe: remind date is not changed!");
        }
    }

    @Override
    public void onMembersChanged(List<Binder2> attachments) {
        // Each of the three member callbacks just logs the list and asks the view to refresh its
        // attachments.
        Log.i(TAG2,
            "onAttachmentsCreated: attachments={}", attachments);
        if (view != null) {
            view.refreshAttachments();
        }
    }

    @Override
    public void onBoardClosed() {
        if (view != null) {
            // Shows the loading state before the attachments are refreshed.
            view.showLoading();
            view.refreshAttachments();
        }
    }

    @Override
    public void onMembersRemoved(List<Binder2> attachments) {
        Log.i(TAG2,
            "onAttachmentsUpdated: attachments={}", attachments);
        if (view != null) {
            view.refreshAttachments();
        }
    }

    @Override
    public void onMembersAdded(List<Binder2> attachments) {
        Log.i(TAG2,
            "onAttachmentsDeleted: attachments={}", attachments);
        if (view != null) {
            view.refreshAttachments();
        }
    }

    /** New comments of the to-do: its feed is read again. */
    @Override
    public void onActivitiesAdded(List<FeedActivity> feeds) {
        loadComments();
    }

    /**
     * Every board update is passed to the view as onTodoDeleted, and to the actions lists as the
     * deleted action (223).
     */
    @Override
    public void onBoardUpdated() {
        if (view != null) {
            view.onTodoDeleted();
        }
        // Posted even when no view is attached, so other subscribers still hear of the update
        // after the screen is gone.
        EventBus.getDefault().post(new BusEvent(baseObject, 223));
    }

    public void setTodoCompleted(final boolean isCompleted) {
        Log.i(TAG2,
            "completeTodo: isCompleted={}", isCompleted);

        // Progress is shown only when clearing completion; completing runs without it, yet both
        // outcomes call view.hideProgress.
        if (!isCompleted) {
            showProgress();
        }

        if (boardService != null) {
            // The completion flag is passed straight to setReadOnly; the view and the bus are
            // updated only after the server answers.
            boardService.setReadOnly(isCompleted, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    if (view != null) {
                        view.hideProgress();
                        view.setCompleted(isCompleted);
                    }

                    // event type for completed / uncompleted
                    BusEvent busEvent = new BusEvent(isCompleted == true ?
                        188 : 189);
                    // For example, completing posts type 188 with the base object as data, and
                    // un-completing posts 189.
                    busEvent.setData(baseObject);
                    EventBus.getDefault().post(busEvent);

                }

                @Override
                public void onError3(int errorCode, String errMsg) {
                    Log.e(TAG2,
                        "completeTodo: errorCode={}, message={}", errorCode, errMsg);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    protected void onFilesAdded(List<BinderFile> files, List<Page> pages) {
        Log.d(TAG2, "createAttachments()");
        if (boardService != null) {
            List<Item> refs = new ArrayList<>();
            if (files != null && !files.isEmpty()) {
                refs.addAll(files);
            }
            if (pages != null && !pages.isEmpty()) {
                refs.addAll(pages);
            }
            // If both inputs were null or empty nothing is sent and the call ends after logging.
            if (refs.isEmpty()) {
                Log.e(TAG2,
                    "Todo createAttachments refs can not be null");
                return;
            }

            // The merged refs go to removeMembers; the outcome is only logged, and the view is
            // updated later through the member callbacks.
            boardService.removeMembers(refs, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void response) {
                    Log.i(TAG2,
                        "Todo createAttachments onCompleted called with: response = {}", response);
                }

                @Override
                public void onError3(int errorCode, String errMsg) {
                    Log.e(TAG2,
                        "Todo createAttachments onError called with: errorCode = {}, message = {}",
                        errorCode, errMsg);
                }
            });
        }
    }

    @Override
    public void onStateChanged(boolean isLoaded) {
        // The parent's handling runs first, before either loading path.
        super.onStateChanged(isLoaded);
        Log.d(TAG2,
            "onBinderLoadSuccess(), mIsFromMytodoList={}", fromMyTodoList);
        if (fromMyTodoList) {
            final TodoListInteractor interactor = new BinderTodoListInteractor();
            // A Room carrying only the base object's id is enough to list that conversation's
            // to-dos.
            Room binder = new Room();
            binder.setId(baseObject.getObjectId());
            interactor.init(binder, null);
            interactor.loadTodos(new ResultCallback<List<TodoListItem>>() {

                @Override
                public void onSuccess(List<TodoListItem> response) {
                    Log.i(TAG2,
                        "onCompleted called with: response = {}", response);
                    boolean exitTodo = false;
                    Iterator<TodoListItem> iterable = response
                        .iterator();
                    while (iterable.hasNext()) {
                        TodoListItem item = iterable.next();
                        // Matching is by sequence only; items that are not Task are skipped, and
                        // the first match wins because of the break.
                        if (item instanceof Task && item.getSequence() == baseObject.getSequence()) {
                            baseObject = (Task) item;
                            exitTodo = true;
                            break;
                        }
                    }
                    // With no match, loadTodo never runs, so no new service is built and the
                    // comments stay unloaded.
                    if (exitTodo) {
                        loadTodo();
                        if (view != null) {
                            // Loading is shown after loadTodo has started the new service and feed
                            // read.
                            view.showLoading();
                        }
                    } else {
                        Log.e(TAG2,
                            "Can't find the real BinderTodo");
                    }

                }

                @Override
                public void onError3(int errorCode,
                                    String errMsg) {
                    Log.e(TAG2,
                        "onError called with: errorCode = {}, message = {}",
                        errorCode, errMsg);
                }
            });
        } else {
            loadTodo();
        }
    }

    public void assignTo(User newAssignee) {
        Log.i(TAG2,
            "assignTo: newAssignee={}, mBaseObject={}", newAssignee, baseObject);
        if (boardService != null && baseObject != null) {
            // Changed means clearing an existing assignee or setting one not equal to the current
            // one; null to null, or the same user again, sends nothing.
            boolean isChanged = (null == newAssignee && baseObject.getAssignee() != null)
                || (null != newAssignee && !newAssignee.equals(baseObject.getAssignee()));
            Log.i(TAG2,
                "assignTo: changed={}", isChanged);
            if (isChanged) {
                // Only a real change reaches setPermissions; success tells the view and an error
                // is only logged.
                boardService.setPermissions(newAssignee, false, true, true, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        Log.i(TAG2,
                            "assignTo: success");
                        if (view != null) {
                            view.onAssigneeChanged();
                        }
                    }

                    @Override
                    public void onError3(int errorCode, String errMsg) {
                        Log.e(TAG2,
                            "assignTo: errorCode={}, message={}", errorCode, errMsg);
                    }
                });
            }
        } else {
            // Reached when the service or the base object is missing, so nothing is sent.
            Log.i(TAG2,
                "assignTo: assignee is not changed!");
        }
    }

    /**
     * Only records the mode and tells the view; the copy itself runs when type 180 arrives in
     * processEvent.
     */
    public void copyOrMoveTo(boolean isMove) {
        Log.i(TAG2,
            "copyOrMoveTo: isMove={}", isMove);
        this.isMove = isMove;

        if (view != null) {
            view.setMoveMode(isMove);
        }
    }

    public void deleteTodoAttachment(final Binder2 attachment) {
        Log.i(TAG2,
            "deleteTodoAttachment: attachment={}", attachment);
        if (view != null) {
            view.showProgress();
        }
        if (boardService != null) {
            // The result goes through createCallback from the parent presenter with this class's
            // tag.
            boardService.updateMember(attachment, createCallback(Void.class, TAG2));
        }
    }

    /**
     * Two calls chained: fetchDraft by the given id, set as the name, and on success fetchTodo by
     * the base object's sequence, so baseObject must still be set when the first call answers.
     */
    public void loadBinderTodo(String binderId) {
        final DraftBinderInteractor minteractor = new DraftBinderInteractor();
        minteractor.setName(binderId);
        minteractor.fetchDraft(null, new ResultCallback<Room>() {
            @Override
            public void onSuccess(Room binder) {
                draftBinder = binder;
                minteractor.fetchTodo(baseObject.getSequence(),
                    new ResultCallback<Task>() {
                        @Override
                        public void onSuccess(
                            Task todo) {
                            // The field is overwritten even with null, while attachments are shown
                            // only for a non-null to-do.
                            TodoPresenter.this.todo = todo;
                            if (todo != null) {
                                List<Binder2> objList = todo.getAttachments();
                                if (view != null) {
                                    (view)
                                        .showAttachments(objList);
                                }
                            }
                        }

                        @Override
                        public void onError3(
                            int errorCode,
                            String errMsg) {
                            Log.e(TAG2, "loadBinderTodo fetchTodo: errorCode={}, message={}", errorCode, errMsg);
                        }
                    });
            }

            @Override
            public void onError3(int errorCode, String errMsg) {
                Log.e(TAG2, "loadBinderTodo fetchDraft: errorCode={}, message={}", errorCode, errMsg);
            }
        });
    }

    public void updateTodoComment2(final Feed comment, String text,
                                  List<String> mentions) {
        // A null comment returns at once; the service itself is not null-checked, so this needs
        // initTodoInteractor to have run.
        if (comment == null) {
            return;
        }
        // replace each placeholder pattern with its value; the original text is sent too when it changed
        String textUID = text;
        String textFinal = text;
        if (!TextUtils.isEmpty(text)) {
            Map<String, String> hashMap = ReplacementMap.getReplacements();
            // Each key is used as a regular expression by replaceAll, and each replacement works
            // on the result of the one before, in the map's iteration order.
            for (Map.Entry<String, String> entry : hashMap.entrySet()) {
                textFinal = textFinal.replaceAll(entry.getKey()
                    .toString(), entry.getValue().toString());
            }
            // The original text goes along only when a replacement changed it; otherwise an empty
            // string is sent, and null or empty text is sent as given.
            textUID = textFinal.equals(text) ? "" : text;
        }
        // The edit is addressed by the comment's sequence; the outcome is only logged.
        boardService.updateBoard(comment.getCommentSequence(), textFinal, textUID, mentions, null, null,
            new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    Log.i(TAG2,
                        "Todo updateTodoComment(), completed.");
                }

                @Override
                public void onError3(int errorCode, String errMsg) {
                    Log.e(TAG2,
                        "Todo updateTodoComment(), errorCode={}, message={}", errorCode,
                        errMsg);
                }
            });
    }

    @Override
    public void onBoardRefreshed() {
        if (view != null) {
            // Reads the due date from baseObject, so it must be set when the board refreshes.
            view.showDueDate(baseObject.getDueDate());
        }
    }

    public void delete() {
        Log.i(TAG2, "delete");
        if (boardService != null) {
            // Progress is shown, then refreshBoards runs with the parent's createCallback handling
            // the result.
            showProgress();
            boardService.refreshBoards(createCallback(Void.class, TAG2));
        }
    }

    @Subscribe
    public void processEvent(BusEvent event) {
        // Type 180 drives copy or move; the other handled types call the view with no null check,
        // so they assume a view is attached.
        switch (event.getType()) {
            case 180:
                // copy or move the todo to the target binder
                showProgress();
                // The event data must be a UserBinder; any other type makes this cast throw
                // ClassCastException.
                final UserBinder targetBinder = (UserBinder) event
                    .getData();
                Log.i(
                    TAG2,
                    "ACTION_TODO_COPY_MOVE: targetBinder={}",
                    targetBinder);
                if (boardService != null) {
                    // inviteMember copies the to-do to the target; both branches below report to
                    // TransactionHelper with the current board, the target and the base object.
                    boardService.inviteMember(targetBinder, new ResultCallback<Task>() {
                        @Override
                        public void onSuccess(Task response) {
                            Log.i(TAG2, "copyTodo: success");
                            if (isMove) {
                                // A move is the copy followed by refreshBoards; if that second
                                // call fails the copy already exists and only the error is shown.
                                boardService.refreshBoards(new ResultCallback<Void>() {
                                    @Override
                                    public void onSuccess(Void response) {
                                        Log.i(TAG2,
                                            "onCompleted called with: response = {}", response);
                                        TransactionHelper.onTodoMoved(
                                            binder.getUserBoard(),
                                            targetBinder,
                                            baseObject);
                                        hideProgress();
                                        if (view != null) {
                                            view.onTodoDeleted();
                                            // After a move the view is told the to-do is gone and
                                            // then closed.
                                            view.closeView();
                                        }
                                    }

                                    @Override
                                    public void onError3(int errorCode, String errMsg) {
                                        Log.e(TAG2,
                                            "onError called with: errorCode = {}, message = {}", errorCode,
                                            errMsg);
                                        hideProgress();
                                        showError(errMsg);
                                    }
                                });
                            } else {
                                TransactionHelper.onTodoCopied(
                                    binder.getUserBoard(),
                                    targetBinder,
                                    baseObject);
                                hideProgress();
                                if (view != null) {
                                    // After a copy the screen stays open and the view is reset.
                                    view.onReset();
                                }
                            }
                        }

                        @Override
                        public void onError3(int errorCode, String errMsg) {
                            Log.e(TAG2,
                                "copyTodo: errorCode = {}, message = {}",
                                errorCode, errMsg);
                            hideProgress();
                            // A failed copy hides progress and shows the server's message.
                            showError(errMsg);
                        }
                    });
                }
                break;
            case 221:
                view.refreshAttachments();
                break;
            case 230:
                Log.d(TAG2, "processEvent: ACTION_FLOW_STEP_EDITED");
                view.refreshStep();
                break;
            case 228:
                Log.d(TAG2, "processEvent: ACTION_FLOW_STEP_ADDED");
                view.onFlowStepAdded();
                break;
            case 229:
                Log.d(TAG2, "processEvent: ACTION_REGULAR_OBJECT_EDITED");
                view.refreshObject();
                break;
            default:

                break;
        }
    }

    public Room getDraftBinder() {
        return draftBinder;
    }

    /**
     * Without a service nothing happens, not even onMessageSent.
     */
    @Override
    public void sendTextMessage(final String text, List<String> mentions) {
        if (boardService != null) {
            // replace each placeholder pattern with its value; the original text is sent too when it changed
            String textUID = text;
            String textFinal = text;
            if (!TextUtils.isEmpty(text)) {
                Map<String, String> hashMap = ReplacementMap.getReplacements();
                for (Map.Entry<String, String> entry : hashMap.entrySet()) {
                    // Same replacement as in updateTodoComment2: each key is a regular expression
                    // applied in turn, and the original text is kept only when something changed.
                    textFinal = textFinal.replaceAll(
                        entry.getKey().toString(),
                        entry.getValue().toString());
                }
                textUID = textFinal.equals(text) ? "" : text;
            }

            boardService.createBoard(textFinal, textUID, mentions, null, 0L, null, null, new ResultCallback<Comment>() {
                @Override
                public void onSuccess(Comment commentResponse) {
                    Log.i(TAG2,
                        "Todo createComment(), completed.");
                }

                @Override
                public void onError3(int errorCode,
                                    String errMsg) {
                    Log.e(TAG2,
                        "Todo createComment(), errorCode={}, message={}", errorCode,
                        errMsg);
                }
            });
            if (view != null) {
                // The view is told right after the request is sent, before the server answers,
                // with the mentions and the parent's members.
                view.onMessageSent(mentions, members);
            }
        }
    }

    public void replyToActivity(String comment, long replyTimestamp, String feedUid) {
        if (boardService != null) {
            // The reply text goes in the fourth argument with the reply timestamp after it, while
            // the first three text arguments are null.
            boardService.createBoard(null, null, null, comment, replyTimestamp, null, null, new ResultCallback<Comment>() {
                @Override
                public void onSuccess(Comment commentResponse) {
                    Log.i(TAG2,
                        "Todo createComment(), completed.");
                }

                @Override
                public void onError3(int errorCode,
                                    String errMsg) {
                    Log.e(TAG2,
                        "Todo createComment(), errorCode={}, message={}", errorCode,
                        errMsg);
                }
            });
            if (view != null) {
                // Called before the server answers, with no mentions.
                view.onMessageSent(null, members);
            }

        }
    }

    public void setFileSizeLimit(long boardId) {
        if (boardService != null) {
            // The id goes to deleteBoard; only success calls hideProgress, and an error is just
            // logged.
            boardService.deleteBoard(boardId, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    hideProgress();
                }

                @Override
                public void onError3(int errorCode, String errMsg) {
                    Log.e(TAG2,
                        "setDueDate errorCode = {}, message = {}", errorCode, errMsg);
                }
            });
        }
    }

    /**
     * Null until initWithTodo or loadBinderTodo supplies a to-do.
     */
    public Task getTodo() {
        return todo;
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    BoardService createInteractor() {
        return new TodoAttachmentLoader();
    }

    @Override
    public void attachView(TodoView view) {
        super.attachView(view);
    }

    public void renameTodo(String title, ResultCallback<Void> callback) {
        // The caller's callback gets the result directly; the service is not null-checked, so this
        // must follow initTodoInteractor.
        boardService.setTitle(title, callback);
    }

    public void setFromMyTodoList(boolean isFromMyTodoList) {
        fromMyTodoList = isFromMyTodoList;
    }

    public void deleteComment3(Feed comment) {
        if (comment == null) {
            return;
        }
        // The comment's sequence is passed to followBoard; a null comment returns earlier, and the
        // service is not null-checked.
        boardService.followBoard(comment.getCommentSequence(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void unused) {
                Log.i(TAG2,
                    "Todo deleteComment(), completed.");
            }

            @Override
            public void onError3(int errorCode, String errMsg) {
                Log.e(TAG2,
                    "Todo deleteComment(), errorCode={}, message={}", errorCode,
                    errMsg);
            }
        });
    }

    /** The to-do the screen shows: it becomes the base object, in its own conversation. */
    public void initWithTodo(Task task) {
        // A null task clears the field but leaves the base object and binder id as they were.
        this.todo = task;
        if (task != null) {
            setBaseObject(task);
            setBinderId(task.getBinderId());
        }
    }

    @Override
    public void completeTodo(boolean isCompleted) {
        // Delegates to setTodoCompleted, so the same progress, view and bus steps apply.
        setTodoCompleted(isCompleted);
    }
}
