/*
 * Bundles nine values under the Command interface, among them a DocuSignCredentials context, an
 * Item type, an AccessLevel, TextMessagePayload settings and a raw ResultCallback. The constructor
 * only assigns, so nulls pass through unchanged and the instance adds no behaviour of its own.
 */
package app.meet;

import app.flow2.TextMessagePayload;

import app.model.Item;

import command.Command;

import app.access.AccessLevel;

import java.util.List;

public final class RelationMembersTask implements Command {

    public final DocuSignCredentials context;
    public final String name;
    public final String email;
    /**
     * The raw List is kept by reference, so later changes to the caller's list show through this
     * field.
     */
    public final List members;
    public final String message;
    public final Item type;
    public final AccessLevel level;
    public final TextMessagePayload settings;
    public final ResultCallback callback;

    public RelationMembersTask(final DocuSignCredentials context, final String name, final String email, final List members, final String message, final Item type, final AccessLevel level, final TextMessagePayload settings, final ResultCallback callback) {
        this.context = context;
        this.name = name;
        this.email = email;
        this.members = members;
        this.message = message;
        this.type = type;
        this.level = level;
        this.settings = settings;
        this.callback = callback;
    }
}
