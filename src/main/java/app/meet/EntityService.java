/*
 * Declares asynchronous item operations. Each fetch, toggle and update hands its outcome to a
 * ResultCallback or a ChatService listener instead of returning it. reset takes no arguments.
 */
package app.meet;

import app.model.Attachment;
import app.model.BinderEntity;
import app.model.Document2;
import app.model.Page;
import app.model.Room;
import app.model.Task;

import java.util.List;

public interface EntityService {
    @Deprecated
    void fetchTransactions(String requestId, List<String> transactionIds,
                           final ResultCallback<Task> callback);

    void fetchSignatures(Document2 docSig, final ResultCallback<List<Page>> callback);

    void fetchItems(final Attachment attachment, final ResultCallback<List<BinderEntity>> callback);

    void setEnabled(final boolean val, final ResultCallback<Void> callback);

    void update(Room room, final ChatService.EventListener listener);

    void reset();
}
