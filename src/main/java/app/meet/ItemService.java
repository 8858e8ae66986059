/*
 * Declares a contact service: two listing calls return contacts through a ResultCallback,
 * subscribe attaches an ItemListener to one id, and close ends it.
 */
package app.meet;

import app.model.Contact;

import java.util.List;

public interface ItemService {

        void listAll(final ResultCallback<List<Contact>> callback);

        void listEntries(final ResultCallback<List<Contact>> callback);

        void subscribe(final String id, ItemListener listener);

        void close();


        interface ItemListener {

                void onItemsAdded(List<Contact> contacts);

                void onItemsRemoved(List<Contact> contacts);

                void onItemsUpdated(List<Contact> contacts);
        }
}
