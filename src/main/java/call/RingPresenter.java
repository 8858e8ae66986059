package call;

/** Drives a meet ringer screen: rings from start until muted, and takes the screen's menu actions. */
public interface RingPresenter {
    void start(Object args);

    void attach(IncomingCallActivity view);

    void detach();

    void setMuted(boolean muted);

    /** A menu action of the ringer ("mute", "decline"); desktopMode: the screen is laid out for a desktop. */
    void showAlert(String menuId, boolean desktopMode);
}
