package contacts;

import java.util.List;

import app.contacts.ContactItem;

/**
 * The group-chat page of the new-chat screen: a subject typed in and the people picked for it.
 */
public interface GroupMemberPicker {
    /** The subject typed so far. */
    String getSearchText();

    /** The people picked, in the order they were picked. */
    List<ContactItem> getSelectedMembers();

    /** Locks the subject and the list while the chat is being made. */
    void setSearchEnabled(boolean enabled);

    void setSelectionListener(Listener listener);

    interface Listener {
        /** The subject or the picks changed; empty when nobody is picked. */
        void onSelectionChanged(boolean empty);
    }
}
