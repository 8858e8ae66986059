package app.flows;

import app.model.UserBinder;
import app.model.UserRelation;

/**
 * The dashboard presenter's side of ActionItemView: the screen's lifecycle, and a tapped meet,
 * audio call or contact call. ActionItemView's item calls lead to them.
 */
public interface ActionItemPresenter extends ActionItemView {
    void onResume();

    void onDetach();

    /** Starts (or joins, once started) a scheduled meet. */
    void onStartScheduledMeet(UserBinder meet);

    /** Joins the audio call of an item. */
    void onEditItem(UserBinder item);

    /** Calls the binder's peer, or the contact when there is no binder yet. */
    void onCall(UserBinder binder, UserRelation contact);

    @Override
    default void onItemChanged(UserBinder item) {
        onStartScheduledMeet(item);
    }

    @Override
    default void onItemEdited(UserBinder binder) {
        onEditItem(binder);
    }

    @Override
    default void updateItemStatus(UserBinder binder, UserRelation relation) {
        onCall(binder, relation);
    }
}
