package app.editor;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.core.AppContext;
import app.meet.PresenceManager;

/**
 * One of the user's out-of-office messages (a title and the message text), as the out-of-office
 * screens name it (not the actions interactor app.actions.BinderActionsInteractorImpl). The user's
 * messages are their presence messages of status 400, in order; a reason type is an index into them.
 */
public class BinderActionsInteractorImpl {
    public static final int STATUS_OUT_OF_OFFICE = 400;

    public String title;
    public String message;

    public BinderActionsInteractorImpl(String title, String message) {
        this.title = title == null ? "" : title;
        this.message = message == null ? "" : message;
    }

    /** The user's out-of-office messages, in order. */
    public static List<BinderActionsInteractorImpl> getAll() {
        List<BinderActionsInteractorImpl> list = new ArrayList<>();
        for (PresenceManager.CustomMessage m : AppContext.getInstance().getPresenceManager().getCustomMessages()) {
            if (m.status == STATUS_OUT_OF_OFFICE) {
                list.add(new BinderActionsInteractorImpl(m.title, m.content));
            }
        }
        return list;
    }

    /** The title of the out-of-office message a reason type points at; "" when there is none. */
    public static String getLabel(int reasonType) {
        List<BinderActionsInteractorImpl> all = getAll();
        return reasonType >= 0 && reasonType < all.size() ? all.get(reasonType).title : "";
    }

    /** The text of the out-of-office message at this index; "" when there is none. */
    public static String getComment(int index) {
        List<BinderActionsInteractorImpl> all = getAll();
        return index >= 0 && index < all.size() ? all.get(index).message : "";
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        return bundle;
    }

    public static BinderActionsInteractorImpl fromBundle(Bundle bundle) {
        return bundle == null ? null : new BinderActionsInteractorImpl(bundle.getString("title"), bundle.getString("message"));
    }
}
