package conversation;

import invite.ContactSelectListener;

/**
 * The invite screen's contact picker as its host sees it (not the app.model.Contact item): the
 * host sets a Listener that hears the picked contacts.
 */
public interface Contact {
    void setListener(Listener listener);

    interface Listener extends ContactSelectListener {
    }
}
