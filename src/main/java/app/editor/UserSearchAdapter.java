package app.editor;

import android.view.View;

import app.model.UserBinder;

/** The conversation rows of the user search screen, filtered by the typed text. */
class UserSearchAdapter extends BinderSearchAdapter {
    interface ItemClickListener {
        void onItemClick(View view, UserBinder model);
    }

    UserSearchAdapter(ItemClickListener listener) {
        super(listener::onItemClick);
    }

    void filter(String query) {
        setQuery(query);
    }
}
