package app.model;

/**
 * A person found in the user's contact directory (a collaborator): a User read from the
 * directory entry.
 */
public class Collaborator extends User {

    public Collaborator() {
    }

    public Collaborator(String objectId, String itemId) {
        super(objectId, itemId);
    }
}
