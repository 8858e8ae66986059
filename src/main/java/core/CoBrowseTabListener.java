package core;

public interface CoBrowseTabListener<T> {
    /** Broadcast asking the screen on top to open the invite picker (extra "invite_type"). */
    String ACTION_INVITE = "action_invite";
    String ACTION_VOICE_RECORD = "action_voice_record";

    /** Told when an attached file of an action is tapped. */
    interface Listener {
        void onFileClick(app.model.Item item);
    }
}
