package app.core;

import android.os.Handler;
import android.os.Looper;

import app.api.ApiClient;
import app.board.BoardUtils;
import app.data.CollectionChangeListener;
import app.model.BinderMember;
import app.model.Item;
import app.model.Task;
import app.model.Transaction;
import app.model.Transaction2;
import app.model.UserBinder;
import app.model.Workflow;
import app.model.WorkflowStep;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The actions (transactions) still open across the user's conversations. Each read compares with
 * the previous one and tells the listeners what was added, changed (completed, declined, no longer
 * my turn) or removed since; while anyone listens, a change of the actions of a conversation read
 * before reads them again.
 */
public class InviteManager {
    private final List<CollectionChangeListener<Transaction2>> listeners = new CopyOnWriteArrayList<>();
    private final List<Transaction2> known = new ArrayList<>();
    /** The conversations whose actions are watched: board id to subscription id. */
    private final Map<String, String> watched = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** A conversation the user gets while anyone listens is read, and so watched, too. */
    private final BinderCollectionListener<UserBinder> conversations = new BinderCollectionListener<UserBinder>() {
        @Override
        public void onAdded(Collection<UserBinder> items) {
            mainHandler.post(() -> getPendingInvites());
        }
    };

    public void addListener(CollectionChangeListener<Transaction2> listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            AppContext.getInstance().getBinderCollection().addListener(conversations);
        }
    }

    public void removeListener(CollectionChangeListener<Transaction2> listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            for (String id : watched.values()) ClientFactory.getApiClient().unsubscribe(id);
            watched.clear();
            AppContext.getInstance().getBinderCollection().removeListener(conversations);
        }
    }

    /** Watches the object's actions kept under property ("transactions", or a flow's to-do's "todos"). */
    private void watch(String boardId, String property) {
        if (listeners.isEmpty() || watched.containsKey(boardId)) return;
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBoardId(boardId);
        request.addParam("property", property);
        watched.put(boardId, request.getRequestId());
        ClientFactory.getApiClient().subscribe(request.getRequestId(), new ApiClient.SubscribeCallback() {
            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                mainHandler.post(() -> getPendingInvites());
            }
        });
        ClientFactory.getApiClient().subscribe(request);
    }

    /** Open actions of every conversation of the user that wait on the user (neither completed nor declined). */
    public List<Transaction2> getPendingInvites() {
        List<Transaction2> current = new ArrayList<>();
        List<Transaction2> all = new ArrayList<>();
        for (UserBinder binder : AppContext.getInstance().getBinderCollection().getBinders()) {
            // a new action's temporary board holds only its draft
            if (BoardUtils.isExcluded(binder)) continue;
            watch(binder.getInnerBoardId(), "transactions");
            for (Transaction2 t : binder.getTransactions()) {
                all.add(t);
                if (!t.isCompletedOrDeclined() && t.isMyTurn()) current.add(t);
            }
            // a running flow's steps keep their to-dos and transactions on objects of their own
            for (Workflow flow : binder.getBoard().getWorkflows()) {
                for (WorkflowStep step : flow.getSteps()) {
                    Item action = step.getBaseObject();
                    if (!(action instanceof Task || action instanceof Transaction)) continue;
                    watch(action.getObjectId(), action instanceof Task ? "todos" : "transactions");
                    Transaction2 t = Transaction2.create(binder, action.getObjectId(), action.getItemId());
                    all.add(t);
                    BinderMember assignee = action instanceof Task ? ((Task) action).getAssignee() : null;
                    if (!t.isCompletedOrDeclined() && (t.isMyTurn() || assignee != null && assignee.isMyself())) {
                        current.add(t);
                    }
                }
            }
        }
        List<Transaction2> added = new ArrayList<>(current);
        List<Transaction2> removed;
        List<Transaction2> changed = new ArrayList<>();
        synchronized (known) {
            added.removeAll(known);
            removed = new ArrayList<>(known);
            removed.removeAll(current);
            known.clear();
            known.addAll(current);
        }
        // an action still in its conversation but no longer open for me changed; the others are gone
        for (Transaction2 t : removed) {
            if (all.contains(t)) changed.add(t);
        }
        removed.removeAll(changed);
        for (CollectionChangeListener<Transaction2> l : listeners) {
            if (!added.isEmpty()) l.onTransactionsAdded(added);
            if (!changed.isEmpty()) l.onTransactionsUpdated(changed);
            if (!removed.isEmpty()) l.onTransactionsRemoved(removed);
        }
        return current;
    }
}
