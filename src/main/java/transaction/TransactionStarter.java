package transaction;

/**
 * A transaction screen (the action details page) that starts its transaction once the action's
 * board shows up updated; the presenter asks it through this, so it needs no screen class.
 */
public interface TransactionStarter {
    void startTransaction();
}
