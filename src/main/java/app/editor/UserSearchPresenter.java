package app.editor;

import app.model.Item;
import app.mvp.Presenter;

/**
 * Loads the conversations shared with a user or team: onCreate starts it, loadUser names the
 * user or team, attachView then loads and shows them.
 */
interface UserSearchPresenter extends Presenter<ItemListView, Void> {
    void start(Void param);

    void setSource(Item source);

    default void onCreate(Void param) {
        start(param);
    }

    default void loadUser(Item source) {
        setSource(source);
    }
}
