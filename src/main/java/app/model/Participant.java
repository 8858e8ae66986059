package app.model;

/**
 * Someone who takes part in a workflow: a user, or a role standing for whoever fills it.
 */
public interface Participant {
    String getDisplayName();

    String getUserId();

    /** Whether this is the signed-in user (a role never is). */
    default boolean isMyself() {
        return false;
    }

    /** Whether this is a service account of the org. */
    default boolean isServiceAccount() {
        return false;
    }

    /** The profile fetched for the participant, when there is one. */
    UserProfile getProfile();

    void setProfile(UserProfile profile);
}
