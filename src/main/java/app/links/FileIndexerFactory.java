package app.links;

import java.util.List;

import app.contacts.ContactItem;
import app.files.FileIndexer;
import app.model.Item;
import app.model.Team;
import app.model.User;

/** Builds the invitees of a conversation from picked contacts: users by id, teams by id, others by email. */
public final class FileIndexerFactory {
    private FileIndexerFactory() {
    }

    /** Null for no contacts. */
    public static FileIndexer build(List<ContactItem> contacts) {
        if (contacts == null || contacts.isEmpty()) {
            return null;
        }
        FileIndexer indexer = new FileIndexer();
        for (ContactItem contact : contacts) {
            Item entity = contact.getItem();
            String userId = entity instanceof User ? ((User) entity).getUserId() : null;
            String teamId = entity instanceof Team ? ((Team) entity).getTeamId() : null;
            indexer.add(userId, contact.getEmail(), teamId);
        }
        return indexer;
    }
}
