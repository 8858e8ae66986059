package app.conversation;

/**
 * The conversation settings screen: the member list view, plus the invite link and archive state.
 * The presenter hands the share link over through showTitle, which here copies it as the
 * invitation.
 */
public interface ConversationSettingsView extends MemberListView2 {

    void copyInvitation(String link);

    void onArchiveStateChanged();

    @Override
    default void showTitle(String link) {
        copyInvitation(link);
    }

    /** The presenter's archive success (WSSettingsFragment's markAsArchivedSuccess). */
    @Override
    default void clearSelection() {
        onArchiveStateChanged();
    }
}
