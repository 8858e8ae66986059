package app.data;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.AppContext;
import app.model.Transaction2;
import app.model.UserBinder;

/**
 * The transactions of the conversation open in the app (AppContext's current user binder), and the
 * listeners told when they change. Each read compares with the previous one and tells the
 * listeners what was added, changed or removed since.
 */
public class TransactionManager implements TransactionService {
    private final List<CollectionChangeListener<Transaction2>> listeners = new CopyOnWriteArrayList<>();
    private final List<Transaction2> known = new ArrayList<>();

    public void addListener(CollectionChangeListener<Transaction2> listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CollectionChangeListener<Transaction2> listener) {
        listeners.remove(listener);
    }

    /** Null while no conversation is open. */
    public List<Transaction2> getTransactions() {
        UserBinder binder = AppContext.getInstance().getCurrentUserBinder();
        if (binder == null) {
            return null;
        }
        List<Transaction2> current = new ArrayList<>(binder.getTransactions());
        List<Transaction2> added = new ArrayList<>(current);
        added.removeAll(known);
        List<Transaction2> removed = new ArrayList<>(known);
        removed.removeAll(current);
        List<Transaction2> kept = new ArrayList<>(current);
        kept.removeAll(added);
        known.clear();
        known.addAll(current);
        for (CollectionChangeListener<Transaction2> l : listeners) {
            if (!added.isEmpty()) l.onTransactionsAdded(added);
            if (!kept.isEmpty()) l.onTransactionsUpdated(kept);
            if (!removed.isEmpty()) l.onTransactionsRemoved(removed);
        }
        return current;
    }
}
