package chat;

import java.util.List;

import app.contacts.ContactItem;

/** Makes a group chat from a subject and the people picked for it. */
public interface CreateChatPresenter {
    void init(Object data);

    void setView(CreateChatView view);

    /** Creates the chat named subject and invites the people; the view is told the result. */
    void createChat(String subject, List<ContactItem> members);

    void detachView();

    void destroy();
}
