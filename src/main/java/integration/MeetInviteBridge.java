package integration;

import android.os.Bundle;

/**
 * A host app's own way of inviting someone into a running meet again (its own messaging); when
 * one is set, the participant list hands re-invites to it instead of the service.
 */
public abstract class MeetInviteBridge {
    private static MeetInviteBridge instance;

    public static MeetInviteBridge getInstance() {
        return instance;
    }

    public static void setInstance(MeetInviteBridge bridge) {
        instance = bridge;
    }

    /** Invites again the person extras name (KEY_ORG_ID, KEY_UNIQUE_ID) into the meet. */
    public abstract void reinvite(String meetId, String meetUrl, Bundle extras);
}
