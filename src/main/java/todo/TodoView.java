package todo;

import app.action.FeedView;
import app.action.FlowView;
import app.model.Binder2;
import app.model.Task;

import java.util.List;

public interface TodoView extends FeedView, FlowView {

    void showAttachments(List<Binder2> list);

    void refreshAttachments();

    void onTodoDeleted();

    void refreshObject();

    void setCompleted(boolean isCompleted);

    void onAssigneeChanged();

    void closeView();

    void onReset();

    void setTodo(Task task);

    void setMoveMode(boolean isMove);

    void refreshStep();

    void onFlowStepAdded();

    void showDueDate(long dueDate);

    /** Tells the user the to-do can't be changed now (someone is at work on it). */
    void showNoticeDialog();

    /** A new action is to be created in the to-do's conversation. */
    void onNewActionRequested();
}
