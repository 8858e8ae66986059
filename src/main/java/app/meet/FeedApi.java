package app.meet;

import app.model.Binder2;
import app.model.BinderFile;
import app.model.Room;
import app.model.Transaction;
import app.model.User;

import java.util.List;

/**
 * Asynchronous feed operations. updateFeeds delivers a Transaction and fetchFeeds a List<Binder2> (the new references),
 * both through the callback.
 */
public interface FeedApi {
    void updateFeeds(Transaction systemChannel,
                     Room sender,
                     List<User> data,
                     boolean flag,
                     ResultCallback<Transaction> callback);

    void fetchFeeds(Room group,
                     Transaction preLiveId,
                     BinderFile nextId,
                     ResultCallback<List<Binder2>> callback);
}
