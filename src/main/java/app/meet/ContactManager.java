/*
 * Looks up contacts by user id or phone number in an in-memory map that is locked on each access,
 * and sends ADD_CONTACT requests through the API client. initialize must run first, because the
 * user-id lookup and addContact both read the client. Both lookups try the signed-in user from
 * SessionManager before scanning the map.
 */
package app.meet;

import android.telephony.PhoneNumberUtils;

import app.util.StringUtils;

import com.belrazo.util.Log;

import app.model.Collaborator;
import app.model.User;

import app.api.ApiClient;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ContactManager implements ContactService {
    private static final String TAG = "k7";

    private ContactService.ContactListener listener;
    /**
     * Each read below locks the map itself.
     */
    private final Map<String, Collaborator> contacts = new HashMap<>();

    private ApiClient client;
    /**
     * Id of the latest ADD_CONTACT request; release unsubscribes it through cancelRequest.
     */
    private String pendingRequestId;

    /**
     * The id is cleared after unsubscribing, so a second release does nothing.
     */
    private void cancelRequest() {
        if (!StringUtils.isEmpty(pendingRequestId)) {
            client.unsubscribe(pendingRequestId);
            pendingRequestId = null;
        }
    }

    @Override
    public User getContactByUserId(String userId) {
        if (StringUtils.isEmpty(userId)) {
            return null;
        }

        // An id equal to the client's context resolves to the session's current user without
        // scanning the map.
        if (StringUtils.isEqual(client.getContext(), userId)) {
            return SessionManager.getInstance().getCurrentUser();
        }

        User contact = null;
        synchronized (contacts) {
            // A linear scan that returns the first match. The map is a HashMap, so if two entries
            // share a user id, which one is returned is not fixed.
            for (Collaborator c : contacts.values()) {
                if (StringUtils.isEqual(c.getUserId(), userId)) {
                    contact = c;
                    break;
                }
            }
        }

        return contact;
    }

    @Override
    public synchronized User getContactByPhone(String phone) {
        if (StringUtils.isEmpty(phone)) {
            return null;
        }

        // check current user
        User user = SessionManager.getInstance().getCurrentUser();
        if (user != null) {
            // PhoneNumberUtils.compare matches loosely, so the same number written in different
            // formats can still match. The personal, work and extension numbers are each tried in
            // turn.
            if (PhoneNumberUtils.compare(phone, user.getPhoneNumber()) ||
                    PhoneNumberUtils.compare(phone, user.getWorkPhoneNumber()) ||
                    PhoneNumberUtils.compare(phone, user.getExtensionPhoneNumber())) {
                return user;
            }
        }

        // check local comtacts
        User contact = null;
        synchronized (contacts) {
            if (contacts == null) {
                return null;
            }

            for (Collaborator c : contacts.values()) {
                if (PhoneNumberUtils.compare(phone, c.getPhoneNumber()) ||
                        PhoneNumberUtils.compare(phone, c.getWorkPhoneNumber()) ||
                        PhoneNumberUtils.compare(phone, c.getExtensionPhoneNumber())) {
                    contact = c;
                    break;
                }
            }
        }
        return contact;
    }

    @Override
    public void initialize(ApiClient apiClient, ContactService.ContactListener listener) {
        this.client = apiClient;
        this.listener = listener;
    }

    @Override
    public void addContact(String userId, ResultCallback<Collaborator> callback) {

        // An empty id is logged and the call returns without sending anything or calling the
        // callback.
        if (StringUtils.isEmpty(userId)) {
            Log.w(TAG, "addContactWithUserId(), <userId> cannot be empty!");
            return;
        }

        ApiRequest req = new ApiRequest("ADD_CONTACT");
        String reqId = UUID.randomUUID().toString();
        req.setRequestId(reqId);
        // Each new request overwrites pendingRequestId, so release cancels only the latest one.
        pendingRequestId = reqId;
        req.setContext(client.getContext());
        req.addParam("contact_user_id", userId);

        Log.d(TAG, "addContactWithUserId(), request={}", req);
        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String requestId) {

            }
        });
    }

    @Override
    public void release() {
        cancelRequest();
    }
}
