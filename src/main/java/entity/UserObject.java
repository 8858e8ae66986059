package entity;

import app.model.User;

/** A person of a people list (a meeting request's attendees) as a user record. */
public class UserObject extends User {
    public UserObject() {
    }

    public UserObject(String id, String objectId) {
        super(id, objectId);
    }
}
