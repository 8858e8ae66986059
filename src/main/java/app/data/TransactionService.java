package app.data;

import java.util.List;

import app.model.Transaction2;

/** The transactions of the open conversation, and the listeners told when they change. */
public interface TransactionService {
    void addListener(CollectionChangeListener<Transaction2> listener);

    void removeListener(CollectionChangeListener<Transaction2> listener);

    /** Null while no conversation is open. */
    List<Transaction2> getTransactions();
}
