package util;

import app.model.Task;
import app.model.UserBinder;
import bus.AppEventBus;
import qg.BinderEvent;

/** After a to-do was copied to another conversation, tells the open screens of that conversation. */
public final class TodoCopyHelper {
    /** Code of the BinderEvent posted for the target conversation; the data is the copied to-do. */
    public static final int TODO_COPIED = 509;

    private TodoCopyHelper() {
    }

    public static void onTodoCopied(UserBinder source, UserBinder target, Task todo) {
        if (target == null || source == null || source.getBinderId().equals(target.getBinderId())) return;
        AppEventBus.getInstance().post(BinderEvent.create(target.getBinderId(), TODO_COPIED, todo));
    }
}
