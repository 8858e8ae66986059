package app.launch;

import android.content.Context;
import android.content.Intent;

import app.core.AppContext;
import app.model.UserBinder;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;

/** Opens the live meet screen for the meet the user is in. */
public class MeetLauncher {
    private static final MeetLauncher INSTANCE = new MeetLauncher();

    public static MeetLauncher getInstance() {
        return INSTANCE;
    }

    /** Before joining a meet from a list: the screen opens with audio, camera as the meet asks. */
    public static void prepareJoin(UserBinder meet) {
        LiveMeetManager.getInstance().setMeetFlagsFor(true, meet != null && meet.isParticipantVideoOn());
    }

    /** Brings the live meet screen to the front; nothing when no meet is going on. */
    public void showMeet() {
        if (!LiveMeetManager.isMeetInProgress()) {
            return;
        }
        Context context = AppContext.getContext();
        Intent intent = new Intent(context, LiveMeetActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public void joinMeet() {
        showMeet();
    }
}
