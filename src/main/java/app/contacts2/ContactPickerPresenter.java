package app.contacts2;

import app.model.Contact;

import app.mvp.Presenter;

/**
 * Called when a pick does not open a social channel instead.
 */
public interface ContactPickerPresenter extends Presenter<ContactPickerView, PositionListener> {
    void onContactSelected(Contact contact);
}
