package contacts;

/**
 * The first page of the new-chat screen as CreateChatActivity names it: the contact list with its
 * create-a-group footer (AttendeeFragment). A picked contact and the footer's click go to the
 * listener the screen sets.
 */
public class NewChatContactsFragment extends AttendeeFragment {
}
