package app.model;

/**
 * A person found in the user's contact directory (a collaborator): a User read from the
 * directory entry.
 */
public class LibraryItemLookup extends User {

    public LibraryItemLookup() {
    }

    public LibraryItemLookup(String objectId, String itemId) {
        super(objectId, itemId);
    }
}
