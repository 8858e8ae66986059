/*
 * Holds the eleven arguments of one request as a Command. The constructor copies them into public
 * final fields and the class adds no methods, so whatever runs it reads the fields directly.
 */
package app.meet;

import app.flow2.TextMessagePayload;
import command.Command;
import app.access.AccessLevel;

import java.util.List;

public final class Record implements Command {

    public final String token;
    public final int version;
    public final String title;
    public final RequestConfig owner;
    public final String url;
    public final AccessLevel extras;
    public final TextMessagePayload payload;
    public final long timestamp;
    public final ResultCallback callback;
    public final List items;
    public final int priority;

    /**
     * Parameter order differs from the field declaration order, so callers must follow this list;
     * for example, url comes before token.
     */
    public Record(RequestConfig owner, int priority, int version, String title, String url, String token, long timestamp, List items, AccessLevel extras, TextMessagePayload payload, ResultCallback callback) {
        this.owner = owner;
        this.priority = priority;
        this.version = version;
        this.title = title;
        this.url = url;
        this.token = token;
        this.timestamp = timestamp;
        this.items = items;
        this.extras = extras;
        this.payload = payload;
        this.callback = callback;
    }
}
