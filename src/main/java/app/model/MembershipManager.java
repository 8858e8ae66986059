package app.model;

/** The signed-in user's settings for new one-to-one (relation) conversations. */
public class MembershipManager {

    /** The welcome message a relation conversation opens with; empty when the user set none. */
    public static String getMembershipId() {
        return app.meet.SessionManager.getInstance().getCurrentUser().getString("relation_welcome_message");
    }

    public static String getCurrentMode() {
        return getMembershipId();
    }
}
