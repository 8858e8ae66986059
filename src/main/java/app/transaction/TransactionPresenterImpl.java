/*
 * Reads the transactions held by the shared TransactionManager, splits them into three groups with
 * TransactionGroups.split and hands the view only the group chosen at initialization. initialize
 * must run before loadTransactions can do anything, since it fetches the manager and subscribes to
 * its change events. Of those events only removals lead to work: removing the shown transaction
 * closes the screen, and other removals reload.
 */
package app.transaction;

import app.links.TransactionGroups;
import app.model.Transaction;
import app.model.Transaction2;

import app.core.AppContext;
import app.data.CollectionChangeListener;
import app.data.TransactionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class TransactionPresenterImpl implements TransactionPresenter, CollectionChangeListener<Transaction2> {

    private static final int TABS_STAGE = 1;

    private static final int MY_TASK_STAGE = 2;

    private static final int COMPLETED_STAGE = 3;

    private TransactionView view;

    private TransactionManager transactionManager;

    private Transaction binderTransaction;

    private Transaction2 currentTransaction;

    /**
     * Stays TABS_STAGE when initialize is never given a transaction.
     */
    private int filterMode = TABS_STAGE;

    /**
     * Decided once, from the launch transaction: completed wins; otherwise an open one of type 10
     * gets the tabs group and anything else the my-task group.
     */
    private void updateFilterMode() {
        if (binderTransaction != null) {
            if (binderTransaction.isCompleted()) {
                filterMode = COMPLETED_STAGE;
            } else if (binderTransaction.isOpen() && binderTransaction.getType() == 10) {
                filterMode = TABS_STAGE;
            } else {
                filterMode = MY_TASK_STAGE;
            }
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void attachView(TransactionView transactionView) {
        this.view = transactionView;
    }

    @Override
    public void unregister() {
        if (transactionManager != null) {
            transactionManager.removeListener(this);
        }
    }

    @Override
    public void loadTransactions() {
        if (view != null) {
            // hideProgress below is reached only when a manager, a list and a view are all
            // present.
            view.showProgress();
        }
        if (transactionManager != null) {
            List<Transaction2> transactions = transactionManager.getTransactions();
            if (transactions != null) {
                // split gets a copy, so the manager's own list is never handed on.
                List<Transaction2> tmpList = new ArrayList<>(transactions);
                ArrayList<Transaction2> tabsList = new ArrayList<>();
                ArrayList<Transaction2> myTaskList = new ArrayList<>();
                ArrayList<Transaction2> completedList = new ArrayList<>();
                TransactionGroups.split(tmpList, tabsList, myTaskList, completedList);
                if (view != null) {
                    switch (filterMode) {
                        case TABS_STAGE:
                            view.showTransactions(tabsList);
                            break;
                        case MY_TASK_STAGE:
                            view.showTransactions(myTaskList);
                            break;
                        case COMPLETED_STAGE:
                            view.showTransactions(completedList);
                            break;
                    }
                    view.hideProgress();
                }
            }
        }
    }

    @Override
    public void initialize(Transaction transaction) {
        this.binderTransaction = transaction;
        updateFilterMode();
        transactionManager = AppContext.getInstance().getTransactionManager();
        transactionManager.addListener(this);
    }

    /**
     * Additions and updates are not acted on; new data appears only on the next loadTransactions,
     * e.g. from the fragment's onResume.
     */
    @Override
    public void onTransactionsAdded(Collection<Transaction2> transactions) {

    }

    @Override
    public void onTransactionsUpdated(Collection<Transaction2> transactions) {

    }

    @Override
    public void onTransactionsRemoved(Collection<Transaction2> transactions) {
        if (transactions != null) {
            Iterator<Transaction2> iterator = transactions.iterator();
            // Only the first removed transaction is compared: removing [A, B] while B is shown
            // reloads rather than closes.
            if (iterator.hasNext()) {
                Transaction2 t2 = iterator.next();
                if (currentTransaction != null && currentTransaction.equals(t2)) {
                    if (view != null) {
                        // The return skips the reload; with no view attached, the removal falls
                        // through to loadTransactions instead.
                        view.closeView();
                        return;
                    }
                }
            }
        }
        loadTransactions();
    }

    @Override
    public void setCurrentTransaction(Transaction2 transaction2) {
        // Set by the fragment whenever the shown page changes.
        this.currentTransaction = transaction2;
    }

}
