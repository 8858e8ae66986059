package app.flows;

import app.model.UserBinder;
import app.model.UserRelation;

/** A row of the dashboard's page: a conversation, or a contact who has none yet. */
public class PageEntry {
    private UserBinder binder;
    private UserRelation contact;

    public UserBinder getBinder() {
        return binder;
    }

    public void setBinder(UserBinder binder) {
        this.binder = binder;
    }

    public UserRelation getContact() {
        return contact;
    }

    public void setContact(UserRelation contact) {
        this.contact = contact;
    }
}
