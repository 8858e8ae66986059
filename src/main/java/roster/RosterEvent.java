package roster;

import livechat.MepChat;

/** Roster events the host app may handle. */
public final class RosterEvent {
    private RosterEvent() {
    }

    /** Asked to resend a member's invitation to a chat; the sequence identifies the member. */
    public interface NotifyCallback {
        void onResendInvite(MepChat chat, long sequence);
    }
}
