/*
 * Presenter contract for the action-item list over an ActionItemListView, covering refresh, item
 * changes and edits, status updates, detail display, and loading, list and empty states.
 */
package app.flows;

import app.model.UserBinder;
import app.model.UserRelation;

import app.mvp.Presenter;

public interface ActionItemView extends Presenter<ActionItemListView, Void> {
    void refresh();
    void onItemChanged(UserBinder item);
    void showAlert();
    void showItemDetail(UserBinder item);
    void onItemEdited(UserBinder binder2);
    void updateItemStatus(UserBinder binder2, UserRelation relation);
    void showLoading();
    void hideLoading();
    void showList();
    void showEmpty();
}
