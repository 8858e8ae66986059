package contacts;

import android.os.Bundle;

import app.contacts.ContactItem;
import contact.BaseSelectContactFragment;

/**
 * The new-chat screen's search page: the contacts matching the query ("query" argument, or what
 * setQuery is given); a pick goes to the host screen (an Attendee.Listener) like a pick from the list.
 */
public class ContactSearchFragment extends BaseSelectContactFragment {
    public static final String TAG = ContactSearchFragment.class.getName();

    public static ContactSearchFragment newInstance(String query) {
        ContactSearchFragment fragment = new ContactSearchFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String query = getArguments() != null ? getArguments().getString("query") : null;
        setQuery(query);
    }

    public void setQuery(String query) {
        setSearchMode(query != null && !query.isEmpty());
        setSearchQuery(query);
    }

    @Override
    protected void onContactClicked(ContactItem item) {
        super.onContactClicked(item);
        if (item != null && getActivity() instanceof Attendee.Listener) {
            ((Attendee.Listener) getActivity()).collapseActionView();
            ((Attendee.Listener) getActivity()).onContactSelected(item);
        }
    }
}
