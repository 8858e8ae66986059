package app.model;

/** A person in the signed-in user's contacts (an item of the user's object). */
public class UserContact extends User {
    public UserContact(String userObjectId, String itemId) {
        super(userObjectId, itemId);
    }
}
