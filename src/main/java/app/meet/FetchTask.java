package app.meet;

import app.access.AccessLevel;
import app.flow2.TextMessagePayload;
import command.Command;

import java.util.List;

/**
 * Holds a command's inputs. All fields are final and set once in the constructor. The raw List and
 * callback are kept by reference.
 */
public final class FetchTask implements Command {
    public final TextMessagePayload options;
    public final ResultCallback callback;
    public final TodoAttachmentLoader transport;
    public final String key;
    public final String label;
    public final long timestamp;
    public final List tags;
    public final AccessLevel decoder;
    public final String value;

    /**
     * Arguments are assigned without checks, so null values pass straight through to the fields.
     */
    public FetchTask(TodoAttachmentLoader todoAttachmentLoader, final String key, final String label, final List tags, final String value, final long timestamp, AccessLevel accessLevel, final TextMessagePayload options, ResultCallback callback) {
        this.transport = todoAttachmentLoader;
        this.key = key;
        this.label = label;
        this.tags = tags;
        this.value = value;
        this.timestamp = timestamp;
        this.decoder = accessLevel;
        this.options = options;
        this.callback = callback;
    }
}
