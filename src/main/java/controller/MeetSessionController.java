package controller;

import android.view.View;
import permission.MeetPermissions;
import callback.CompletionCallback;

/**
 * A host app's hooks into one meet, registered in ControllerRegistry under the meet id and
 * "MeetSessionController": its permissions and its own invite handling.
 */
public class MeetSessionController {
    public interface InviteHandler {
        void invite(Object anchor, Object meet);

        default void invoke(Object anchor, Object meet) {
            invite(anchor, meet);
        }

        /** The invite button was tapped. */
        default void onClick(Object anchor, Object meet) {
            invite(anchor, meet);
        }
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

    public InviteHandler getInviteCallback() {
        return inviteHandler;
    }

    /** A host app's handling of a button of the meet screen; done (may be null) hears the outcome. */
    public interface ClickHandler {
        void onClick(View view, CompletionCallback<Boolean> done);
    }

    /** A host app's hook on a button of the meet screen (it may restyle or wrap it). */
    public interface ButtonHook {
        void attach(View button);
    }

    /** The host app's choices for the meet screen. */
    public static class Config {
        private boolean floatingWindowEnabled = true;
        private boolean shareFileOnStart;

        public boolean isFloatingWindowEnabled() {
            return floatingWindowEnabled;
        }

        /** The host shares the meet's file as soon as the meet opens. */
        public boolean isShareFileOnStart() {
            return shareFileOnStart;
        }
    }

    private final Config config = new Config();
    private ClickHandler exitHandler;
    private ClickHandler addFileHandler;
    private ClickHandler addFile2FAHandler;
    private ClickHandler floatingHandler;
    private ButtonHook audioButtonHook;
    private ButtonHook speakerButtonHook;

    public Config getConfig() {
        return config;
    }

    public ClickHandler getExitHandler() {
        return exitHandler;
    }

    public ClickHandler getAddFileHandler() {
        return addFileHandler;
    }

    /** Asked before files may be added (a second factor); onCompleted lets the user go on. */
    public ClickHandler getAddFile2FAHandler() {
        return addFile2FAHandler;
    }

    public ClickHandler getFloatingHandler() {
        return floatingHandler;
    }

    public ButtonHook getAudioButtonHook() {
        return audioButtonHook;
    }

    public ButtonHook getSpeakerButtonHook() {
        return speakerButtonHook;
    }

    /** Told when the host app should close the meet session itself (e.g. to import files). */
    public interface SessionListener {
        void onCloseSession(Object session, Object attachment);
    }

    private SessionListener sessionListener;

    public SessionListener getSessionListener() {
        return sessionListener;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }
}
