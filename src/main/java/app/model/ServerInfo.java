package app.model;

public class ServerInfo {
    /** Per-conversation notification levels; servers that lack them report so after sign-in. */
    private boolean notifySettingSupported = true;

    public boolean isNotifySettingSupported() {
        return notifySettingSupported;
    }
}
