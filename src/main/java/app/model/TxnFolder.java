package app.model;

/** The folder of a transaction's files: it is addressed by the transaction's ids. */
public class TxnFolder extends Attachment {

    private final Transaction transaction;

    public TxnFolder(Transaction transaction) {
        super(transaction.getObjectId(), transaction.getItemId());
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
