package contact;

import app.callback.CompletionListener;
import app.model.User;
import app.core.ClientFactory;
import peer.Peer;

/** Opens a contact of the user as the peer of a call or chat. */
public final class ContactService {
    private static final ContactService INSTANCE = new ContactService();

    public static ContactService getInstance() {
        return INSTANCE;
    }

    /** Completes with the user as a peer; fails for an empty id. */
    public void connect(String userId, CompletionListener<Peer> listener) {
        if (userId == null || userId.isEmpty()) {
            listener.onError(404, "no such user");
            return;
        }
        listener.onSuccess(new app.user.User(new User(ClientFactory.getApiClient().getSessionKey(), userId)));
    }
}
