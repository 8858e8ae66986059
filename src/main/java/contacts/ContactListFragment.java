package contacts;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.config.IdRes;
import app.config.LayoutRes;
import app.contacts.ContactItem;
import app.core.AppContext;
import app.core.ContactDirectory;
import app.model.User;

/**
 * The group-chat page of the new-chat screen: the subject typed at the top (arguments "data" seed
 * it) and the user's contacts below to tick; people passed in (extra_arg_invited_members) come
 * ticked.
 */
public class ContactListFragment extends Fragment implements GroupMemberPicker {
    public static final String TAG = ContactListFragment.class.getName();

    private final List<ContactItem> contacts = new ArrayList<>();
    private final List<ContactItem> selected = new ArrayList<>();
    private GroupMemberPicker.Listener selectionListener;
    private EditText subjectView;
    private ListView listView;
    private boolean searchEnabled = true;

    public static ContactListFragment newInstance(ArrayList<ContactItem> invited) {
        ContactListFragment fragment = new ContactListFragment();
        Bundle args = new Bundle();
        if (invited != null) {
            args.putParcelableArrayList("extra_arg_invited_members", invited);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<ContactItem> invited = getArguments() != null
                ? getArguments().getParcelableArrayList("extra_arg_invited_members") : null;
        if (invited != null) {
            for (ContactItem item : invited) {
                if (item != null && item.getUserId() != null && indexOf(selected, item.getUserId()) < 0) {
                    selected.add(item);
                }
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.d6_fragment_contact_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        subjectView = view.findViewById(IdRes.d6_chat_subject);
        listView = view.findViewById(IdRes.d6_chat_members);
        String seed = getArguments() != null ? getArguments().getString("data") : null;
        if (seed != null) {
            subjectView.setText(seed);
        }
        subjectView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                notifySelection();
            }
        });
        listView.setOnItemClickListener((parent, v, position, id) -> {
            ContactItem item = contacts.get(position);
            int at = indexOf(selected, item.getUserId());
            if (listView.isItemChecked(position)) {
                if (at < 0) selected.add(item);
            } else if (at >= 0) {
                selected.remove(at);
            }
            notifySelection();
        });
        setSearchEnabled(searchEnabled);
        load();
    }

    private void load() {
        ContactDirectory directory = AppContext.getInstance().getContactDirectory();
        directory.loadPage(user -> !user.isMyself(), 0, true, true, new ContactDirectory.PageCallback() {
            @Override
            public void onError(int code, String message) {
                show();
            }

            @Override
            public void onPage(List<User> users, boolean hasMore, long nextStartSequence) {
                contacts.clear();
                for (ContactItem item : selected) {
                    contacts.add(item);
                }
                for (User user : users) {
                    if (indexOf(contacts, user.getUserId()) < 0) {
                        contacts.add(ContactItem.from(user));
                    }
                }
                show();
            }
        });
    }

    private void show() {
        if (listView == null || getContext() == null) {
            return;
        }
        List<String> names = new ArrayList<>();
        for (ContactItem item : contacts) {
            String name = item.getDisplayName();
            names.add(name != null ? name : item.getUserId());
        }
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < contacts.size(); i++) {
            listView.setItemChecked(i, indexOf(selected, contacts.get(i).getUserId()) >= 0);
        }
        notifySelection();
    }

    private static int indexOf(List<ContactItem> items, String userId) {
        for (int i = 0; i < items.size(); i++) {
            if (userId != null && userId.equals(items.get(i).getUserId())) {
                return i;
            }
        }
        return -1;
    }

    private void notifySelection() {
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selected.isEmpty());
        }
    }

    @Override
    public String getSearchText() {
        return subjectView != null ? subjectView.getText().toString()
                : (getArguments() != null && getArguments().getString("data") != null ? getArguments().getString("data") : "");
    }

    @Override
    public List<ContactItem> getSelectedMembers() {
        return new ArrayList<>(selected);
    }

    @Override
    public void setSearchEnabled(boolean enabled) {
        searchEnabled = enabled;
        if (subjectView != null) {
            subjectView.setEnabled(enabled);
            listView.setEnabled(enabled);
        }
    }

    @Override
    public void setSelectionListener(GroupMemberPicker.Listener listener) {
        this.selectionListener = listener;
    }
}
