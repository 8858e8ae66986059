package contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.contacts.ContactItem;
import app.core.AppContext;
import app.core.ContactDirectory;
import app.meet.ResultCallback;
import app.model.BinderUpdate;
import app.model.User;

/**
 * A list of people to pick one from: "contact_type" bit 1 lists relations, bit 2 org members. While a
 * search query is set, only the people matching it are listed. A tap reports the contact to the
 * Listener.
 */
public abstract class BaseSelectContactFragment extends Fragment {

    public interface Listener {
        void onLoadingStateChanged(boolean showLoading);

        void onContactSelected(ContactItem selectedContact);
    }

    protected Listener listener;
    private final List<User> users = new ArrayList<>();
    private ListView listView;
    private String query;
    private boolean searchMode;
    private int contactFilter = 15;
    private boolean externalClientsOnly;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    protected int getContactType() {
        return getArguments() != null ? getArguments().getInt("contact_type", 3) : 3;
    }

    /** In search mode the list follows the query; leaving it lists everyone again. */
    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
        if (!searchMode) {
            query = null;
        }
        load();
    }

    /** ContactFilterFragment's filter: 4 external (contacts outside the org), 8 internal (org members only), 2 clients (those outside the org only when externalClientsOnly). */
    public void setContactFilter(int contactFilter, boolean externalClientsOnly) {
        this.contactFilter = contactFilter;
        this.externalClientsOnly = externalClientsOnly;
        load();
    }

    private boolean acceptFiltered(User user) {
        return accept(user) && (contactFilter != 2 || user.isClientUser() || user.isServiceAccount())
                && (contactFilter != 4 || !isColleague(user)) && (contactFilter != 2 || !externalClientsOnly || !isColleague(user));
    }

    /** A member of the user's org, whether listed as a colleague or as a contact. */
    private static boolean isColleague(User user) {
        List<BinderUpdate> found = new ArrayList<>();
        AppContext.getInstance().getContactDirectory().fetchItems(Collections.singletonList(user.getUserId()),
                new ResultCallback<List<BinderUpdate>>() {
                    @Override
                    public void onSuccess(List<BinderUpdate> items) {
                        found.addAll(items);
                    }
                });
        return !found.isEmpty();
    }

    public void setSearchQuery(String query) {
        this.query = query;
        load();
    }

    /** The people the list shows, in order. */
    public List<User> getUsers() {
        return new ArrayList<>(users);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (position < users.size()) {
                onContactClicked(ContactItem.fromEntity(users.get(position)));
            }
        });
        load();
        return listView;
    }

    protected void onContactClicked(ContactItem item) {
        if (listener != null) {
            listener.onContactSelected(item);
        }
    }

    /** Leaves out no one by default; subclasses drop the people already chosen. */
    protected boolean accept(User user) {
        return true;
    }

    protected void load() {
        if (listView == null) {
            return;
        }
        int type = getContactType();
        if (listener != null) {
            listener.onLoadingStateChanged(true);
        }
        ContactDirectory.Callback callback = new ContactDirectory.Callback() {
            @Override
            public void onError(int code, String message) {
                if (listener != null) {
                    listener.onLoadingStateChanged(false);
                }
            }

            @Override
            public void onPage(List<User> page, boolean hasMore, long nextStartSequence) {
                users.clear();
                users.addAll(page);
                List<String> names = new ArrayList<>();
                for (User user : page) {
                    names.add(user.getDisplayName());
                }
                if (listView != null && getContext() != null) {
                    listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
                }
                if (listener != null) {
                    listener.onLoadingStateChanged(false);
                }
            }
        };
        ContactDirectory directory = AppContext.getInstance().getContactDirectory();
        boolean relations = (type & 1) != 0 && contactFilter != 8;
        boolean members = (type & 2) != 0 && contactFilter != 4;
        if (searchMode && query != null && !query.isEmpty()) {
            directory.search(query, this::acceptFiltered, 0, false, false, relations, members, callback);
        } else {
            directory.loadPage(this::acceptFiltered, 0, relations, members, callback);
        }
    }
}
