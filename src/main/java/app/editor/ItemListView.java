package app.editor;

import app.model.UserBinder;

import java.util.List;

/** Shows the conversations found for a user or team; null when they could not be loaded. */
interface ItemListView {
    void showItems(List<UserBinder> items);
}
