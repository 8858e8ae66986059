package app.core;

import app.board.BoardUtils;
import app.data.MemberCountListener;
import app.model.Transaction2;
import app.model.UserBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The actions (transactions) still open across the user's conversations. Each read compares with
 * the previous one and tells the listeners what was added or removed since.
 */
public class InviteManager {
    private final List<MemberCountListener<Transaction2>> listeners = new CopyOnWriteArrayList<>();
    private final List<Transaction2> known = new ArrayList<>();

    public void addListener(MemberCountListener<Transaction2> listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(MemberCountListener<Transaction2> listener) {
        listeners.remove(listener);
    }

    /** Open actions of every conversation of the user that wait on the user (neither completed nor declined). */
    public List<Transaction2> getPendingInvites() {
        List<Transaction2> current = new ArrayList<>();
        for (UserBinder binder : AppContext.getInstance().getBinderCollection().getBinders()) {
            // a new action's temporary board holds only its draft
            if (BoardUtils.isExcluded(binder)) continue;
            for (Transaction2 t : binder.getTransactions()) {
                if (!t.isCompletedOrDeclined() && t.isMyTurn()) current.add(t);
            }
        }
        List<Transaction2> added = new ArrayList<>(current);
        List<Transaction2> removed;
        synchronized (known) {
            added.removeAll(known);
            removed = new ArrayList<>(known);
            removed.removeAll(current);
            known.clear();
            known.addAll(current);
        }
        for (MemberCountListener<Transaction2> l : listeners) {
            if (!added.isEmpty()) l.onTransactionsAdded(added);
            if (!removed.isEmpty()) l.onTransactionsRemoved(removed);
        }
        return current;
    }
}
