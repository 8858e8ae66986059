package app.model;

/**
 * A role on a board (such as an assignee role of a flow): its name and the user who fills it.
 */
public class BoardRole extends Item {

    public BoardRole() {
    }

    public BoardRole(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public String getName() {
        return getString("name");
    }

    public String getUserId() {
        return getString("user_id");
    }
}
