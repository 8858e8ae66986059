package app.transaction;

import app.model.Transaction;
import app.model.Transaction2;

import app.mvp.Presenter;

public interface TransactionPresenter extends Presenter<TransactionView, Transaction> {

    /**
     * The view calls this to report the transaction on its current page.
     */
    public void setCurrentTransaction(Transaction2 transaction2);

    public void loadTransactions();

    /** Starts on the transaction the screen was opened with and watches the conversation's transactions. */
    public void initialize(Transaction transaction);

    /** Stops watching the conversation's transactions. */
    public void unregister();

}
