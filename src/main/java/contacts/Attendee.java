package contacts;

import android.view.View;

import app.contacts.ContactItem;

/** A contact picker with a footer (create a project) and a search, as its host drives it. */
public interface Attendee {
    void setFooterVisible(boolean visible);

    void setSearchText(String query);

    void setFooterAllowed(boolean allowed);

    void setSearchEnabled(boolean enabled);

    /** The contact filter picked on ContactFilterFragment (1 all, 2 clients, 4 external, 8 internal); clients: all, or external ones only. */
    void setContactFilter(int filterType, boolean externalClientsOnly);

    /** The new-chat screen's search box: the list follows what is typed. */
    default void filter(String query) {
        setSearchText(query);
    }

    /** While searching, the footer (create a group chat) steps aside. */
    default void setSearchMode(boolean searching) {
        setFooterVisible(searching);
    }

    /** The footer shows again once the search closes. */
    default void setOverlayVisible(boolean visible) {
        setFooterAllowed(visible);
    }

    /** The host of the picker: hears picks and the footer's create-project click. */
    interface Listener {
        void collapseActionView();

        void onContactSelected(ContactItem contactItem);

        void onCreateProjectClick(View view);
    }
}
