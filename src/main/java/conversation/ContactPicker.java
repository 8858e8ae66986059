package conversation;

import android.os.Bundle;

import java.util.List;

import app.contacts.ContactItem;

/** A contact picking screen; its host hears the picked contacts through the Callback. */
public interface ContactPicker {
    void setCallback(Callback callback);

    interface Callback {
        void onContactsSelected(List<ContactItem> contacts, List<Object> objects, int count, Bundle data);
    }
}
