/*
 * Base for team entries that keep a team id and the contact scope owning them, and receive
 * directory callbacks.
 */
package app.contacts;

import app.core.ContactDirectory;

public abstract class AbstractTeamEntry implements ContactDirectory.Callback {
    String teamId;
    ContactScope owner;

    public AbstractTeamEntry(String id, ContactScope owner) {
        this.teamId = id;
        this.owner = owner;
    }
}
