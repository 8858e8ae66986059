package app.meet;

import java.util.List;

import app.model.BinderFile;
import app.model.Room;
import app.model.Transaction;
import app.model.Binder2;
import app.model.User;

/**
 * The transaction requests an action editor runs through one interactor: copy a transaction into
 * another room (its steps handed to the given users in order), and attach a file to it. They are
 * FeedApi's two requests under their own names.
 */
public interface TransactionOperations extends FeedApi {

    default void copyTo(Transaction transaction, Room destRoom, List<User> members, boolean silent,
                        ResultCallback<Transaction> callback) {
        updateFeeds(transaction, destRoom, members, silent, callback);
    }

    default void addAttachment(Room room, Transaction transaction, BinderFile file,
                               ResultCallback<List<Binder2>> callback) {
        fetchFeeds(room, transaction, file, callback);
    }
}
