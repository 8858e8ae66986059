package app.model;

/**
 * Someone who takes part in a workflow: a user, or a role standing for whoever fills it.
 */
public interface Participant {
    String getDisplayName();

    String getUserId();

    /** Whether this is the signed-in user. */
    boolean isMyself();

    boolean isServiceAccount();

    /** The profile fetched for the participant, when there is one. */
    UserProfile getProfile();

    void setProfile(UserProfile profile);
}
