package app.selectcontact;

import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

import app.contacts.ContactItem;
import app.model.User;
import contact.BaseSelectContactFragment;

/**
 * Picks one person. Picks go to the Listener and to the attached view; a view-attached host keeps
 * what it chose, so a chosen person leaves the list until the host gives them back.
 */
public class SelectContactFragment extends BaseSelectContactFragment implements SelectContactPresenter {
    private SelectContactPresenter.View view;
    private final Set<String> chosen = new HashSet<>();
    private boolean searchEnabled = true;

    /** mode is the pick mode (0 picks one); contactType as BaseSelectContactFragment reads it. */
    public static SelectContactFragment newInstance(Bundle args, int mode, int contactType) {
        SelectContactFragment fragment = new SelectContactFragment();
        Bundle bundle = args != null ? new Bundle(args) : new Bundle();
        bundle.putInt("select_mode", mode);
        bundle.putInt("contact_type", contactType);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static SelectContactFragment newInstance(int mode, int contactType, boolean searchEnabled) {
        SelectContactFragment fragment = newInstance(null, mode, contactType);
        fragment.searchEnabled = searchEnabled;
        return fragment;
    }

    @Override
    public void attachView(SelectContactPresenter.View view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    protected void onContactClicked(ContactItem item) {
        if (view != null && item != null && item.getUser() instanceof User) {
            chosen.add(((User) item.getUser()).getUserId());
            load();
            view.onContactItemClick(item);
        }
        super.onContactClicked(item);
    }

    @Override
    public void onContactRemoved(ContactItem item) {
        if (item != null && item.getUser() instanceof User && chosen.remove(((User) item.getUser()).getUserId())) {
            load();
        }
    }

    @Override
    protected boolean accept(User user) {
        return !chosen.contains(user.getUserId());
    }

    public void setSearchText(String query) {
        if (searchEnabled) {
            setSearchMode(query != null && !query.isEmpty());
            setSearchQuery(query);
        }
    }

    public void setSearchEnabled(boolean enabled) {
        searchEnabled = enabled;
        if (!enabled) {
            setSearchMode(false);
        }
    }
}
