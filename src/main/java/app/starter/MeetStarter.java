package app.starter;

import app.launch.MeetLauncher;

/** Re-enters the meet going on now (its screen comes to the front). */
public final class MeetStarter {
    private static final MeetStarter INSTANCE = new MeetStarter();

    private MeetStarter() {
    }

    public static MeetStarter getInstance() {
        return INSTANCE;
    }

    public void startMeet() {
        MeetLauncher.getInstance().showMeet();
    }
}
