package app.meet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.access.AccessLevel;
import app.api.ApiClient;
import app.core.ClientFactory;
import app.core.Filter2;
import app.flow2.TextMessagePayload;
import app.model.Binder2;
import app.model.Comment;
import app.model.Task;
import app.model.User;
import app.protocol.ApiRequest;

/**
 * The board service bound to one to-do (attachListener picks it): its board's updates reach the
 * listener, and the setters AddTodoPresenter uses change the to-do itself - flagged
 * (setVisibility), assignee (setPermissions), due date (setNotification), reminder (setArchived)
 * and description (setMute).
 */
public class TodoAttachmentLoader extends UserBinderInteractorImpl {
    private Task task;
    private BoardListener listener;
    private Filter2<Binder2> filter;

    /** Which of the to-do's attachments loadAttachments answers; null for all. */
    public void setFilter(Filter2<Binder2> filter) {
        this.filter = filter;
    }

    /** The to-do's attachments (its references) that pass the filter. */
    public void loadAttachments(ResultCallback<List<Binder2>> callback) {
        List<Binder2> out = new ArrayList<>();
        if (task != null) {
            for (Binder2 ref : task.getTodoReferences()) {
                if (filter == null || filter.accept(ref)) out.add(ref);
            }
        }
        callback.onSuccess(out);
    }

    @Override
    public void attachListener(Task task, BoardListener listener) {
        this.task = task;
        this.listener = listener;
        super.attachListener(task, listener);
    }

    private void updateTodo(String key, Object value, ResultCallback<Void> callback) {
        ApiClient client = ClientFactory.getApiClient();
        ApiRequest req = new ApiRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        // the object that holds the to-do: its conversation, or a flow step's base object
        req.setBinderId(task.getObjectId());
        req.setItemId(task.getId());
        req.addParam(key, value);
        client.send(req, (resp, id) -> {
            if (callback == null) return;
            if (resp.isSuccess()) callback.onSuccess(null);
            else callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        });
    }

    @Override
    public void setVisibility(boolean flagged, boolean offline, ResultCallback<Void> callback) {
        updateTodo("is_flagged", flagged, callback);
    }

    @Override
    public void setPermissions(User assignee, boolean canInvite, boolean canPost, boolean offline, ResultCallback<Void> callback) {
        updateTodo("assignee", assignee.getUserId(), callback);
    }

    @Override
    public void setNotification(long dueDate, boolean isTeam, boolean offline, ResultCallback<Void> callback) {
        updateTodo("due_date", dueDate, callback);
    }

    @Override
    public void setArchived(long reminderTime, boolean offline, ResultCallback<Void> callback) {
        updateTodo("reminder_time", reminderTime, callback);
    }

    /** A to-do is "read-only" once done: this marks it completed (or open again). */
    @Override
    public void setReadOnly(boolean completed, ResultCallback<Void> callback) {
        updateTodo("is_completed", completed, callback);
    }

    @Override
    public void setMute(String description, boolean isMuted, boolean offline, ResultCallback<Void> callback) {
        updateTodo("note", description, callback);
    }

    /** On a to-do this deletes it (TodoPresenter.delete, and the move after its copy). */
    @Override
    public void refreshBoards(ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("DELETE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        // the object that holds the to-do, as for an update
        req.setBinderId(task.getObjectId());
        req.setItemId(task.getId());
        ClientFactory.getApiClient().send(req, (resp, id) -> {
            // a flow step's to-do is held off the conversation the listener follows: its deletion is told here
            if (resp.isSuccess() && !task.getObjectId().equals(task.getBinderId())) listener.onBoardUpdated();
            if (callback == null) return;
            if (resp.isSuccess()) callback.onSuccess(null);
            else callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        });
    }

    /**
     * On a to-do this posts a comment in its conversation (TodoPresenter.sendTextMessage: text,
     * original text, mentions; replyToActivity: the reply's text in the fourth place), listed in
     * the to-do's feed (the comment names the to-do).
     */
    @Override
    public void createBoard(String text, String originalText, List<String> mentions, String reply, long replyTime,
                            AccessLevel level, TextMessagePayload payload, ResultCallback<Comment> callback) {
        ApiRequest req = new ApiRequest("CREATE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(task.getBinderId());
        req.addParam("text", text != null ? text : reply).addParam("original_text", originalText).addParam("mentions", mentions).addParam("todo", task.getId());
        ClientFactory.getApiClient().send(req, (resp, id) -> {
            if (resp.isSuccess()) {
                Comment comment = new Comment();
                comment.setObjectId(task.getBinderId());
                comment.setItemId(resp.getData().getString("id"));
                callback.onSuccess(comment);
            } else callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        });
    }
}
