/*
 * Declares asynchronous access to Binder2 contact items. A query reports additions, removals and
 * changes through a ContactListener, loadContactItems answers once through a ResultCallback, and
 * release takes no arguments.
 */
package app.meet;

import app.model.Binder2;
import app.model.Document2;

import java.util.List;

public interface ListingService {
    void queryContacts(Document2 query, ContactListener callback);

    void loadContactItems(final ResultCallback<List<Binder2>> resultCallback);

    void release();

    public interface ContactListener {
        void onItemsAdded(List<Binder2> docs);
        void onItemsRemoved(List<Binder2> docs);
        void onItemsChanged(List<Binder2> docs);
    }
}
