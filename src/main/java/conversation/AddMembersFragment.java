package conversation;

/**
 * The picker InviteActivity hosts (not the client-group app.clientgroup.AddMembersFragment): the
 * invite picker of ContactPickerFragment, reporting to a Contact.Listener.
 */
public class AddMembersFragment extends ContactPickerFragment implements Contact {
    @Override
    public void setListener(Listener listener) {
        setCallback(listener == null ? null : listener::onContactsSelected);
    }
}
