package permission;

/** What a host app lets the user do in a meet. */
public class MeetPermissions {
    private final boolean canInvite;

    public MeetPermissions(boolean canInvite) {
        this.canInvite = canInvite;
    }

    public boolean canInvite() {
        return canInvite;
    }
}
