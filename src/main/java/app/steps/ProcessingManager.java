package app.steps;

import app.core.AppContext;
import app.model.Transaction2;
import app.model.UserBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Progress of the actions across the user's conversations: how many there are, how many are
 * completed (or declined) and how many are not started yet; the rest are in progress.
 */
public final class ProcessingManager {
    public interface ProcessingListener {
        void onProcessResult(int total, int completed, int pending);
    }

    private static final ProcessingManager INSTANCE = new ProcessingManager();
    private final List<ProcessingListener> listeners = new CopyOnWriteArrayList<>();

    private ProcessingManager() {
    }

    public static ProcessingManager getInstance() {
        return INSTANCE;
    }

    public void addListener(ProcessingListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ProcessingListener listener) {
        listeners.remove(listener);
    }

    /** Total, completed and not started, in that order. */
    public int[] getCounts() {
        int total = 0;
        int completed = 0;
        int pending = 0;
        for (UserBinder binder : AppContext.getInstance().getBinderCollection().getBinders()) {
            for (Transaction2 t : binder.getTransactions()) {
                total++;
                if (t.isCompletedOrDeclined()) {
                    completed++;
                } else if (t.isNotStarted()) {
                    pending++;
                }
            }
        }
        return new int[]{total, completed, pending};
    }

    /** Counts again and tells the listeners. */
    public void refresh() {
        int[] counts = getCounts();
        for (ProcessingListener l : listeners) {
            l.onProcessResult(counts[0], counts[1], counts[2]);
        }
    }
}
