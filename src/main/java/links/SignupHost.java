package links;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrazo.mepwl.login.LoginData;
import com.belrazo.mepwl.login.LoginHost;
import app.meet.PresenceApi;
import app.signup.SignupData;

import app.core.AppContext;

/**
 * The screen hosting sign-up and sign-in steps, and the texts of a person's presence shown on
 * profiles (times of an out-of-office or a status).
 */
public interface SignupHost extends LoginHost {

    /** The step after a sign-in page: the code sent to the email or phone is verified next. */
    default void showNextStep(Bundle args, int action, LoginData loginData, SignupData signupData) {
        showVerifyVerificationCodeFragment(args, action, loginData, signupData);
    }

    /** A time as date and time of day; empty for no time (0 or less). */
    static String formatTime(long time) {
        if (time <= 0) {
            return "";
        }
        return DateUtils.formatDateTime(AppContext.getContext(), time,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /** A scheduled status as one line: "start - end", or the one time that is set. */
    static String getScheduleText(PresenceApi.ScheduleInfo schedule) {
        if (schedule == null) {
            return "";
        }
        String start = formatTime(schedule.startTime);
        String end = formatTime(schedule.endTime);
        if (start.isEmpty() || end.isEmpty() || start.equals(end)) {
            return start.isEmpty() ? end : start;
        }
        return start + " - " + end;
    }

    /** Milliseconds until the schedule next starts or ends (what a shown status must be refreshed at); -1 once both are past. */
    static long getNextRefreshDelay(PresenceApi.ScheduleInfo schedule) {
        if (schedule == null) {
            return -1;
        }
        long now = System.currentTimeMillis();
        if (schedule.startTime > now) {
            return schedule.startTime - now;
        }
        if (schedule.endTime > now) {
            return schedule.endTime - now;
        }
        return -1;
    }

    /** A status time: the time of day alone when it is today, else date and time. */
    static String formatStatusTime(long time) {
        if (time <= 0) {
            return "";
        }
        if (DateUtils.isToday(time)) {
            return DateUtils.formatDateTime(AppContext.getContext(), time, DateUtils.FORMAT_SHOW_TIME);
        }
        return formatTime(time);
    }

    /** An out-of-office message as shown in one line: trimmed, line breaks as spaces; null if blank. */
    static String formatMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return null;
        }
        String line = message.replaceAll("\\s*\\n\\s*", " ").trim();
        return line.isEmpty() ? null : line;
    }
}
