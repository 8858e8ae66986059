package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import app.common.PendingTask;
import app.config.AppServices;
import app.config.StringRes;
import app.model.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;
import call.IncomingCallActivity;

/**
 * Helpers of the sign-in flows around a pending task: the link a pending task (or a screen's
 * arguments) asks to open once signed in, which an SSO sign-in carries to the identity provider as
 * its return "url".
 */
public final class LoginUtils {
    /** The argument under which the sign-in screens receive the link that started them. */
    private static final String ARG_URI = "arg_uri";

    private LoginUtils() {
    }

    /** The link the task opens once signed in; null without a task or a link. */
    public static Uri getPendingTaskUri(PendingTask task) {
        return task != null ? task.getUri() : null;
    }

    public static Uri buildPendingTaskUri(PendingTask task) {
        return getPendingTaskUri(task);
    }

    public static Uri encodePendingTask(PendingTask task) {
        return getPendingTaskUri(task);
    }

    /** The meeting link a guest-join screen was opened with (argument "arg_uri"). */
    public static Uri getMeetingLink(Bundle args) {
        if (args == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= 33) {
            return args.getParcelable(ARG_URI, Uri.class);
        }
        Parcelable p = args.getParcelable(ARG_URI);
        return p instanceof Uri ? (Uri) p : null;
    }

    /** Where to return after an SSO sign-in started from a link: that link. */
    public static Uri getRedirectUri(Bundle args) {
        return getMeetingLink(args);
    }

    /** Opens the task's link in this app, from the activity reached after sign-in. */
    public static void processPendingTask(Activity activity, PendingTask task) {
        Uri uri = getPendingTaskUri(task);
        if (activity != null && uri != null) {
            task.setHandled(true);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(activity.getPackageName()));
        }
    }

    public static void handlePendingTask(Activity activity, PendingTask task) {
        processPendingTask(activity, task);
    }

    /**
     * Joins the meeting a link led to: a signed-in user at once, into the meeting screen; a guest
     * first gives a name on the pre-join form.
     */
    public static void joinMeeting(Activity activity, String domain, Uri uri, UserBinder meet) {
        if (!AppServices.isLoggedIn()) {
            PreJoinMeetingActivity.startJoin(activity, domain, uri, meet, false, false);
            return;
        }
        String key = meet.getMeetSessionKey();
        LiveMeetManager.getInstance().joinMeet(key, new LiveMeetManager.MeetJoinCallback() {
            @Override
            public void onJoined(String sessionKey) {
                IncomingCallActivity.navigateToMeet(activity);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Toast.makeText(activity, StringRes.joinFailed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** The meeting is private: only those invited can join it. */
    public static void showPrivateMeetingDialog(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(StringRes.meet_private_invited_only)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
