package conference;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetCallback;

/** The running meet as the profile screen sees it: leaving it lets it go on for the others. */
public final class MeetManager {
    private static final MeetManager INSTANCE = new MeetManager();

    private MeetManager() {
    }

    public static MeetManager getInstance() {
        return INSTANCE;
    }

    public void leave() {
        LiveMeetManager.getInstance().leaveMeetGently((MeetCallback<Void>) null);
    }
}
