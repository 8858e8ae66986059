package util;

import android.content.Intent;

import app.core.AppContext;
import broadcast.BroadcastManager;

/** Leaving a file's pages for good: the page screens still open are told to close ("action_kill_activity"). */
public final class ActivityExitUtil {
    public static final String ACTION_KILL_ACTIVITY = "action_kill_activity";

    private ActivityExitUtil() {
    }

    public static void onExit() {
        BroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(new Intent(ACTION_KILL_ACTIVITY));
    }
}
