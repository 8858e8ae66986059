/*
 * The calls the picker presenter makes on its view: show contacts and open a chat.
 */
package app.contacts2;

import app.model.UserRelation;

import java.util.List;

import app.mvp.BaseView;

public interface ContactPickerView extends BaseView {
    void showContacts(List<UserRelation> contacts);

    void openChat(String binderId);
}
