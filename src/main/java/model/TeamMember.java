package model;

import app.model.User;

/** A user as a member of a team (the team is the object, the user the item). */
public class TeamMember extends User {
    public TeamMember(String teamId, String userId) {
        setBinderId(teamId);
        setItemId(userId);
    }

    @Override
    public String getUserId() {
        return getItemId();
    }
}
