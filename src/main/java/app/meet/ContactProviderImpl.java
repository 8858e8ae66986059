package app.meet;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.model.Contact;
import app.model.User;

/** The live chat channels open to the user: the routing channels of the user's org. */
public class ContactProviderImpl implements ItemService {
    private String userId;
    private ItemListener listener;

    public void init(String userId, ItemListener listener) {
        subscribe(userId, listener);
    }

    @Override
    public void listAll(ResultCallback<List<Contact>> callback) {
        listEntries(callback);
    }

    @Override
    public void listEntries(ResultCallback<List<Contact>> callback) {
        String orgId = SessionManager.getInstance().getOrgId();
        ApiClient api = ClientFactory.getApiClient();
        List<Contact> channels = new ArrayList<>();
        if (orgId != null) {
            for (String itemId : api.getStringListProperty(orgId, "", "routing_channels")) {
                channels.add(new Contact(orgId, itemId));
            }
        }
        callback.onSuccess(channels);
    }

    @Override
    public void subscribe(String id, ItemListener listener) {
        this.userId = id;
        this.listener = listener;
    }

    @Override
    public void close() {
        listener = null;
        userId = null;
    }

    public void initialize(User user, ItemListener listener) {
        subscribe(user == null ? null : user.getUserId(), listener);
    }

    public void fetchContacts(ResultCallback<List<Contact>> callback) {
        listEntries(callback);
    }
}
