package app.contacts2;

import app.model.Contact;

import java.util.List;

import app.mvp.BaseView;

/**
 * showContacts is ignored while the picker is searching.
 */
public interface ContactPickerView extends BaseView {
    void showContacts(List<Contact> contacts);

    void openChat(String binderId);
}
