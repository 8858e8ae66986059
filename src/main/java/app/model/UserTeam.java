package app.model;

public class UserTeam extends Item {

    public UserTeam() {
    }

    public UserTeam(String objectId, String itemId) {
        super(objectId, itemId);
    }
}
