package app.model;

public class UserTeam extends Team {

    public UserTeam() {
    }

    public UserTeam(String objectId, String itemId) {
        super(objectId, itemId);
    }
}
