package app.selectcontact;

import app.contacts.ContactItem;
import app.mvp.Presenter;

/** The contact list a host screen drives: it hears the picks, and gives back contacts it drops. */
public interface SelectContactPresenter extends Presenter<SelectContactPresenter.View, Void> {

    /** A contact the host's chosen list dropped, to be offered again. */
    void onContactRemoved(ContactItem item);

    interface View {
        void onContactItemClick(ContactItem contactItem);
    }
}
