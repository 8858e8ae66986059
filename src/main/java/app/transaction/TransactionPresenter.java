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

}
