/*
 * Drives a StepsView for one order number of a transaction. attach stores the view, loadItems
 * collects that order's steps and section and shows the header, and refresh counts step statuses
 * and makes one show* call. The service listener is registered after that. The listener closes the
 * view when a removed Transaction2 shares the order's binder id. detach and destroy both
 * unregister it and drop the view.
 */
package app.steps;

import app.model.Transaction;
import app.model.Transaction2;
import app.model.Transaction.TransactionSection;
import app.model.Transaction.TransactionStep;

import app.config.AppPlurals;
import app.core.AppContext;
import app.data.CollectionChangeListener;
import service.ServiceProvider;
import app.data.TransactionService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class StepsPresenterImpl implements StepsPresenter {
    private final Transaction order;
    private final int type;
    private final int stage;
    private final TransactionService service;

    private TransactionSection section;
    private StepsView view;
    private List<TransactionStep> items;
    /**
     * The section's count clamped to the item count. loadItems sets it and refresh reads it.
     */
    private int groupCount;

    private final CollectionChangeListener<Transaction2> listener = new CollectionChangeListener<Transaction2>() {
        @Override
        public void onItemsRemoved(Collection<Transaction2> items) {
            if (view == null) {
                return;
            }

            for (Transaction2 item : items) {
                // Only binder ids are compared, and close can be called once per matching item in
                // one batch.
                if (order.getBinderId().equals(item.getBinderId())) {
                    view.close();
                }
            }
        }

        @Override
        public void onItemsAdded(Collection<Transaction2> items) {

        }

        @Override
        public void onItemsChanged(Collection<Transaction2> items) {

        }
    };

    StepsPresenterImpl(Transaction order, int type, int stage) {
        this.order = order;
        this.type = type;
        this.stage = stage;
        this.service = ServiceProvider.getInstance().getTransactionService();
    }

    private void refresh() {
        int waitCount = 0;
        int completed = 0;
        int skip = 0;
        boolean hasActive = false;
        for (TransactionStep step : items) {
            switch (step.getStatus()) {
                case 20:
                    ++completed;
                    break;

                case 30:
                    ++waitCount;
                    break;

                case 40:
                    ++skip;
                    break;
            }

            if (!hasActive && step.getMember().isMe()) {
                hasActive = true;
            }
        }

        if (view == null) {
            return;
        }

        // The remaining count, items.size() - completed - waitCount - skip, covers all other step types.
        if (completed + (items.size() - completed - waitCount - skip) < groupCount && items.size() - completed - waitCount - skip == 0) {
            // Example: groupCount 2 and steps with statuses 20, 30 and 40 leave no other status,
            // and completed 1 < 2, so showReady.
            view.showReady(hasActive);
        } else if (completed >= groupCount && items.size() - completed - waitCount - skip == 0) {
            // Example: groupCount 2 and statuses 20, 20, 40 give completed 2 >= 2 with no other
            // status, so showPartialProgress(2, ...).
            view.showPartialProgress(groupCount, hasActive);
        } else if (order.getStatus() == 30) {
            view.showPartialProgress(groupCount, hasActive);
        } else if (order.isWaiting()) {
            view.showWaiting(hasActive);
        } else if (type > stage) {
            view.showCompletedProgress(groupCount, hasActive);
        } else {
            // The completed count, not the waiting count, goes in as the first argument.
            view.showInProgress(completed, groupCount);
        }
        view.setItems(items);
    }

    private void loadItems() {
        // The first section whose order equals type wins. With no match, the field keeps its
        // earlier value, null at first.
        for (TransactionSection section : order.getSections()) {
            if (section.getOrder() == type) {
                this.section = section;
                break;
            }
        }

        List<TransactionStep> steps = order.getSteps();
        items = new ArrayList<>(steps.size());

        // Counts the distinct order numbers before this one to get the row number.
        int lastStep = 0;
        int count = 1;
        // Reading stops at the first order number above type. Example: orders 1, 1, 2, 3, 3 with
        // type 3 give count 2 at the first 1, no change at the second, 3 at the 2, so row 3 with
        // two items.
        for (TransactionStep step : steps) {
            int o = (int) step.getOrderNumber();
            if (o < type) {
                // count == 1 makes the first lower order count even when it equals lastStep's
                // starting 0.
                if (count == 1 || o != lastStep) {
                    ++count;
                    lastStep = o;
                }
            } else if (o > type) {
                break;
            } else {
                items.add(step);
            }
        }

        if (view == null) {
            return;
        }

        int con = items.size();
        String title;
        if (section == null) {
            title = AppContext.getPlurals(AppPlurals.stepMemberCount, con, con);
            groupCount = con;
        } else {
            title = section.getTitle();
            int c = section.getCount();
            // Example: a section count of 0 or 7 with 5 items gives 5, and a count of 3 gives 3.
            if (c <= 0 || c > con) {
                c = con;
            }
            groupCount = c;
        }

        view.showHeader(count, title, groupCount, items.size());
    }

    @Override
    public void attach(StepsView view) {
        this.view = view;
        // loadItems must run before refresh, which iterates items and reads groupCount.
        loadItems();
        refresh();
        service.addListener(listener);
    }

    @Override
    public void detach() {
        service.removeListener(listener);
        view = null;
    }

    @Override
    public void destroy() {
        service.removeListener(listener);
        view = null;
    }
}
