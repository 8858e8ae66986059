package controller;

import permission.MeetPermissions;

/**
 * A host app's hooks into one meet, registered in ControllerRegistry under the meet id and
 * "MeetSessionController": its permissions and its own invite handling.
 */
public class MeetSessionController {
    public interface InviteHandler {
        void invite(Object anchor, Object meet);
    }

    private final MeetPermissions meetPermissions;
    private final InviteHandler inviteHandler;

    public MeetSessionController(MeetPermissions meetPermissions, InviteHandler inviteHandler) {
        this.meetPermissions = meetPermissions;
        this.inviteHandler = inviteHandler;
    }

    public MeetPermissions getMeetPermissions() {
        return meetPermissions;
    }

    public InviteHandler getInviteHandler() {
        return inviteHandler;
    }
}
