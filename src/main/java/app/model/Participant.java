package app.model;

/**
 * Someone who takes part in a workflow: a user, or a role standing for whoever fills it.
 */
public interface Participant {
    String getDisplayName();

    String getUserId();
}
