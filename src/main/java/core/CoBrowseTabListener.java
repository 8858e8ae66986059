package core;

public interface CoBrowseTabListener<T> {
    /** Broadcast asking the screen on top to open the invite picker (extra "invite_type"). */
    String ACTION_INVITE = "action_invite";
}
