package app.flows;

import app.model.UserRelation;

/** One person of the signed-in client's team (a relation), as the profile's team row counts it. */
public class Badge {
    private final UserRelation relation;

    public Badge(UserRelation relation) {
        this.relation = relation;
    }

    public UserRelation getRelation() {
        return relation;
    }
}
