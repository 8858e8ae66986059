package app.editor;

import java.util.List;

/** The out-of-office editor's presenter: the messages to pick from, turning out-of-office on or off, the backup user. */
interface OooMessageContract {
    /** The two default messages, then the user's own out-of-office messages. */
    List<OooMessage> getMessages();

    void disableOoo();

    /** Turns out-of-office on from fromDate to toDate with msg, userId as the backup user. */
    void enableOoo(long fromDate, long toDate, OooMessage msg, String userId);

    void deleteMessage(OooMessage message);

    void attachView(OooMessageView view);

    void release();

    void detachView();

    /** Looks the backup user up by email; the view gets them, or null. */
    void findBackupUser(String emailAddress);
}
