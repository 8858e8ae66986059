package app.links;

import java.util.List;

import app.model.Transaction2;

/**
 * Sorts a conversation's transactions into the three lists its transaction screen can show, by
 * the same rule the screen uses to pick the list for the transaction it was opened with:
 * completed ones; open ones of type 10 (shown as tabs); and the rest, the tasks still being
 * worked through.
 */
public final class TransactionGroups {
    private TransactionGroups() {
    }

    /** Appends each transaction of {@code all} to exactly one of the three lists, keeping order. */
    public static void split(List<Transaction2> all, List<Transaction2> tabs, List<Transaction2> myTasks,
                             List<Transaction2> completed) {
        if (all == null) {
            return;
        }
        for (Transaction2 t : all) {
            if (t == null) {
                continue;
            }
            if (t.isCompleted()) {
                completed.add(t);
            } else if (t.isOpen() && t.getInt("type") == 10) { // a Transaction2's getType is its row kind (300)
                tabs.add(t);
            } else {
                myTasks.add(t);
            }
        }
    }
}
