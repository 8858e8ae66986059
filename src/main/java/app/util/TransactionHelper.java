package app.util;

import analytics.AnalyticsTracker;
import app.model.BinderFile;
import app.model.Task;
import app.model.UserBinder;

/** Records what the user does with the content of a conversation in the app's event log. */
public final class TransactionHelper {
    private TransactionHelper() {
    }

    /** A to-do was moved from one conversation to another. */
    public static void onTodoMoved(UserBinder from, UserBinder to, Task todo) {
        trackTodo("move", from, to, todo);
    }

    /** A to-do was copied into another conversation. */
    public static void onTodoCopied(UserBinder from, UserBinder to, Task todo) {
        trackTodo("copy", from, to, todo);
    }

    private static void trackTodo(String what, UserBinder from, UserBinder to, Task todo) {
        AnalyticsTracker.getInstance().trackEvent("todo", what + " " + (todo != null ? todo.getId() : "")
                + " " + (from != null ? from.getBinderId() : "") + " -> " + (to != null ? to.getBinderId() : ""));
    }

    /** A file of the conversation was opened (downloaded to be viewed). */
    public static void onFileOpened(BinderFile file) {
        if (file != null) {
            AnalyticsTracker.getInstance().trackEvent("file", "open " + file.getBinderId() + "/" + file.getItemId());
        }
    }

    /** A file of the conversation is being exported or shared. */
    public static void trackFile(BinderFile file) {
        if (file == null) {
            return;
        }
        AnalyticsTracker.getInstance().trackEvent("file", "export " + file.getBinderId() + "/" + file.getItemId());
    }
}
