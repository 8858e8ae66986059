package app.transaction;

import app.model.Transaction2;

import java.util.List;

import app.mvp.BaseView;

/**
 * What the presenter asks of its screen: show transactions, or close.
 */
public interface TransactionView extends BaseView {

    void showTransactions(List<Transaction2> transaction2s);

    void closeView();
}
