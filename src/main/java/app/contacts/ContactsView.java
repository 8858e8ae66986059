/*
 * Declares two callbacks through which a view receives loaded users and binder updates.
 */
package app.contacts;

import app.model.BinderUpdate;
import app.model.User;

import java.util.List;

import app.mvp.BaseView;

public interface ContactsView extends BaseView {
    void showUsers(List<? extends User> userList);
    void onContactsLoaded(List<BinderUpdate> contacts);
}
