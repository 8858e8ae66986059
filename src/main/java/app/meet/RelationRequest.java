/*
 * Packs the inputs of one operation on a Feed contact into an immutable Command: a board id, a
 * message, a member list, a notify flag, a token, an access level, settings and a raw
 * ResultCallback. Every field is public and final, the constructor only assigns, and nothing is
 * checked or copied.
 */
package app.meet;

import app.flow2.TextMessagePayload;

import app.model.Feed;

import command.Command;

import app.access.AccessLevel;

import java.util.List;

public final class RelationRequest implements Command {

    public final DocuSignCredentials context;
    public final Feed contact;
    public final String boardId;
    public final String message;
    /**
     * The raw List is shared with the caller rather than copied.
     */
    public final List members;
    public final boolean notify;
    public final String token;
    public final AccessLevel level;
    public final TextMessagePayload settings;
    public final ResultCallback callback;

    public RelationRequest(final DocuSignCredentials context, final Feed contact, final String boardId, final String message, final List members, final boolean notify, final String token, final AccessLevel level, final TextMessagePayload settings, final ResultCallback callback) {
        this.context = context;
        this.contact = contact;
        this.boardId = boardId;
        this.message = message;
        this.members = members;
        this.notify = notify;
        this.token = token;
        this.level = level;
        this.settings = settings;
        this.callback = callback;
    }
}
