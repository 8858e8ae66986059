package app.meet;

import app.access.AccessLevel;
import app.flow2.TextMessagePayload;
import app.model.Comment;
import command.Command;

import java.util.List;

/**
 * Holds a command's inputs. All fields are final and set once in the constructor. The raw List and
 * callback are kept by reference, not copied.
 */
public final class ProfileTask implements Command {
    public final TextMessagePayload options;
    public final ResultCallback callback;
    public final TodoAttachmentLoader transport;
    public final String title;
    public final AccessLevel listener;
    public final Comment account;
    public final String sessionId;
    public final List items;

    /**
     * Arguments are assigned without checks, so null values are stored as given. Parameter order
     * differs from field order.
     */
    public ProfileTask(TodoAttachmentLoader todoAttachmentLoader, Comment comment, String sessionId, String title, List list, AccessLevel accessLevel, TextMessagePayload textMessagePayload, ResultCallback resultCallback) {
        this.transport = todoAttachmentLoader;
        this.account = comment;
        this.sessionId = sessionId;
        this.title = title;
        this.items = list;
        this.listener = accessLevel;
        this.options = textMessagePayload;
        this.callback = resultCallback;
    }
}
