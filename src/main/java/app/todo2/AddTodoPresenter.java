package app.todo2;

import com.belrazo.util.Log;

import app.model.BinderMember;
import app.model.Room;
import app.model.Task;
import app.model.User;
import app.model.UserBinder;

import app.meet.BinderInteractor;
import app.meet.BinderTodoListInteractor;
import app.meet.BoardService;
import app.meet.RemoteApi;
import app.meet.ResultCallback;
import app.meet.TodoAttachmentLoader;
import app.meet.TodoListInteractor;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.text.StringUtil;

import mvp.BasePresenter;

public class AddTodoPresenter extends BasePresenter<AddTodoView, UserBinder> {
    private static final String TAG = "a";

    private Room todoList;
    private TodoListInteractor todoService;

    private RemoteApi linkService;
    private BoardService updater;

    // number of follow-up API calls still waiting for a result
    private AtomicInteger pendingCount = new AtomicInteger(0);

    /**
     * Returns true when the count drops to zero or below, which tells the caller to report the
     * task; the view is notified at the same moment.
     */
    private boolean completeOneApi() {
        int count = pendingCount.decrementAndGet();
        Log.d(TAG, "checkApiCount: count={}", count);
        if (count <= 0) {
            notifyFinished();
            return true;
        }

        return false;
    }

    /**
     * Only a true flag triggers a call, and the counter is raised before the request so the shared
     * callback has something to decrement.
     */
    private void setFlagged(boolean flagged, boolean offline, ResultCallback<Void> callback) {
        if (flagged) {
            Log.d(TAG, "markFlagged: ");
            pendingCount.incrementAndGet();

            updater.setVisibility(true, offline, callback);
        }
    }

    /**
     * The view may already be detached, so late callbacks skip it rather than touch a null view.
     */
    private void notifyFinished() {
        if (view != null) {
            view.hideProgress();
            view.onFinished();
        }
    }

    private void setAssignee(User assignee, final boolean offline, ResultCallback<Void> callback) {
        if (assignee != null) {
            pendingCount.incrementAndGet();

            // A pending member also gets a permissions update through the link service; that call
            // has a null callback and is not counted, so completion never waits for it.
            if (assignee instanceof BinderMember && ((BinderMember)assignee).isPending()) {
                linkService.updatePermissions(Collections.singletonList(
                        assignee.getUserId()),
                        true, true, true, null);
            }

            Log.d(TAG, "setAssignTo: ");

            // This counted call, made for every non-null assignee, is the one that reaches the
            // shared callback.
            updater.setPermissions(assignee, false, false, offline, callback);
        }
    }

    private void setDueDate(long dueDate, boolean offline, ResultCallback<Void> callback) {
        // Zero or negative values mean unset and add nothing to the count.
        if (dueDate > 0) {
            Log.d(TAG, "setDueDate: ");
            pendingCount.incrementAndGet();

            updater.setNotification(dueDate, true, offline, callback);
        }
    }

    private void setReminder(long timestamp, boolean offline, ResultCallback<Void> callback) {
        if (timestamp > 0) {
            Log.d(TAG, "setReminderMe: ");
            pendingCount.incrementAndGet();

            updater.setArchived(timestamp, offline, callback);
        }
    }

    private void setDescription(String des, boolean offline, ResultCallback<Void> callback) {
        // Null or empty text, as judged by StringUtil.isEmpty, skips the call.
        if (!StringUtil.isEmpty(des)) {
            Log.d(TAG, "updateDes: ");
            pendingCount.incrementAndGet();

            updater.setMute(des, true, offline, callback);
        }
    }

    /**
     * Unset extras (false flag, non-positive times, null assignee, empty description) add no
     * follow-up calls.
     */
    public void createTodo(final String name,
                           final String des,
                           final boolean flagged,
                           final long dueDate,
                           final User assignTo,
                           final long reminderMe,
                           final List<String> labels,
                           int rank,
                           int color,
                           final boolean offline,
                           final ResultCallback<Task> callback) {
        Log.i(TAG, "addTodo called with: name = {}, offline={}", name, offline);

        showProgress();
        // Clears any leftover count from an earlier run before new calls are counted.
        pendingCount.set(0);

        // create todo core
        todoService.createTodoWithOptions(name, null, labels, rank, color, offline, new ResultCallback<Task>() {
            @Override
            public void onSuccess(final Task task) {
                Log.i(TAG, "onCompleted called with: response = {}", task);

                // attach listener
                updater = new TodoAttachmentLoader();
                updater.attachListener(task, null);

                // A failed follow-up counts the same as a success, so the caller still receives
                // the task that was created.
                ResultCallback<Void> commonCallback = new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        boolean ret = completeOneApi();
                        Log.d(TAG, "onCompleted: ret={}", ret);
                        if (ret) {
                            if (callback != null) callback.onSuccess(task);
                        }
                    }

                    @Override
                    public void onError3(int errorCode, String errorMsg) {
                        boolean ret = completeOneApi();
                        Log.d(TAG, "onError: ret={}", ret);
                        if (ret) {
                            if (callback != null) callback.onSuccess(task);
                        }
                    }
                };

                // update todo descr, dueDate, reminder, apiCount
                setDescription(des, offline, commonCallback);
                setFlagged(flagged, offline, commonCallback);
                setDueDate(dueDate, offline, commonCallback);
                setReminder(reminderMe, offline, commonCallback);
                setAssignee(assignTo, offline, commonCallback);

                int apiCount = pendingCount.get();
                Log.d(TAG, "createTodo: apiCount={}", apiCount);

                // With no extras nothing would ever decrement the counter, so completion is
                // signalled here. For example, only a name with dueDate 0, reminder 0, no flag, a
                // null assignee and an empty description gives apiCount 0.
                if (apiCount == 0) {
                    notifyFinished();
                    if (callback != null) callback.onSuccess(task);
                }
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, errorMsg);

                hideProgress();
                showError(errorMsg);

                if (callback != null) callback.onError3(errorCode, errorMsg);
            }
        });
    }

    public void setup(Room todoList) {
        this.todoList = todoList;

        this.todoService = newTodoService();
        this.todoService.init(this.todoList, null);

        this.linkService = newLinkService();
    }

    /**
     * Package-private factories let a subclass in this package supply other interactors.
     */
    TodoListInteractor newTodoService() {
        return new BinderTodoListInteractor();
    }

    RemoteApi newLinkService() {
        return new BinderInteractor();
    }

    /**
     * Both services are released and nulled, so setup must run again before another createTodo.
     */
    @Override
    public void cleanup() {
        super.cleanup();

        if (this.todoService != null) {
            this.todoService.release();
            this.todoService = null;
        }

        if (this.linkService != null) {
            this.linkService.disconnect();
            this.linkService = null;
        }
    }
}
