package app.editor;

/** Saves a new status, or the edited one in its place, as the custom presence editor does. */
class AttendeeItem extends CustomPresencePresenterImpl implements AutoCompleteBanner {

    AttendeeItem(PresenceStatus status) {
        super(status);
    }

    @Override
    public void saveStatus(int status, String title, String content) {
        saveMessage(status, title, content);
    }
}
