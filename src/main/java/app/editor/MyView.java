package app.editor;

import app.model.UserBinder;

import java.util.List;

/** The user search screen: it shows the loaded conversations as its user list. */
interface MyView extends ItemListView {
    void showUsers(List<UserBinder> users);

    @Override
    default void showItems(List<UserBinder> items) {
        showUsers(items);
    }
}
