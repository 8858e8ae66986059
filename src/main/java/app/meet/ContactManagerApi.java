package app.meet;

import app.api.ApiClient;
import app.model.Collaborator;
import app.model.User;

/** The signed-in user's contacts: look-ups by user id or phone, and adding one. */
public interface ContactManagerApi {
    /** Told of changes to the contacts. */
    interface ContactListener {
    }

    interface Listener extends ContactListener {
    }

    User getContactByUserId(String userId);

    User getContactByPhone(String phone);

    void initialize(ApiClient apiClient, ContactListener listener);

    void addContact(String userId, ResultCallback<Collaborator> callback);

    void release();
}
