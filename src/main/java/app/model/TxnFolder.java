package app.model;

/** The folder of a transaction's files: it is addressed by the transaction's ids. */
public class TxnFolder {

    private final Transaction transaction;

    public TxnFolder(Transaction transaction) {
        this.transaction = transaction;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public String getObjectId() {
        return transaction.getObjectId();
    }

    public String getId() {
        return transaction.getId();
    }
}
