package invite;

import android.os.Bundle;

import java.util.List;

import app.contacts.ContactItem;

/** Hears the contacts picked on an invite screen: the items, their objects, how many, and the picker's extras. */
public interface ContactSelectListener {
    void onContactsSelected(List<ContactItem> selectedContacts, List<Object> selectedObjects, int count, Bundle extras);
}
