/*
 * Looks up a contact synchronously on top of a callback-based contact provider. findItemById
 * fetches every contact for the current session user, blocks the caller on a latch for the result
 * and scans for a matching user id. findContact lists entries and matches on the "social_id"
 * string field. Both return null when nothing matches.
 */
package app.util;

import app.model.Contact;

import app.meet.ContactProviderImpl;
import app.meet.ResultCallback;
import app.meet.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class ItemLookup {
    /**
     * Blocks the caller for up to 500 ms and returns null if the fetch fails, times out or has no
     * contact with that user id. For example, a reply that comes after 700 ms leaves ref unset, so
     * the result is null.
     */
    public static Contact findItemById(final long userId) {
        ContactProviderImpl provider = new ContactProviderImpl();
        provider.initialize(SessionManager.getInstance().getCurrentUser(), null);

        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<List<Contact>> ref = new AtomicReference<>();

        provider.fetchContacts(new ResultCallback<List<Contact>>() {
            @Override
            public void onSuccess(List<Contact> contactList) {
                ref.set(contactList);
                latch.countDown();
            }

            @Override
            public void onError(int errorCode, String message) {
                // An error stores an empty list so the wait ends at once and the scan finds
                // nothing.
                ref.set(new ArrayList<Contact>());
                latch.countDown();
            }
        });

        // Waits at most 500 ms for the contact list
        try {
            latch.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the scan then uses whatever list, if any, has already
            // arrived.
            Thread.currentThread().interrupt();
        }

        List<Contact> contacts = ref.get();
        if (contacts != null) {
            for (Contact contact : contacts) {
                if (contact.getUserId() == userId) {
                    return contact;
                }
            }
        }

        return null;
    }

    /** The live chat channel of the social network contact with that id, or null. */
    public static Contact findContact(String socialId) {
        // Starts with an empty list, so if the callback has not run by the time listEntries
        // returns, the loop scans nothing and returns null.
        final AtomicReference<List<Contact>> ref = new AtomicReference<>(new ArrayList<Contact>());
        new ContactProviderImpl().listEntries(new ResultCallback<List<Contact>>() {
            @Override
            public void onSuccess(List<Contact> contacts) {
                ref.set(contacts);
            }
        });
        for (Contact contact : ref.get()) {
            // A null socialId matches no contact.
            if (socialId != null && socialId.equals(contact.getString("social_id"))) return contact;
        }
        return null;
    }
}
