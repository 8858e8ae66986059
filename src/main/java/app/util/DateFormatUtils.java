/*
 * Turns millisecond timestamps into display text. Depending on how far the timestamp lies from
 * now, it picks a fixed word (today, tomorrow, yesterday), a weekday, an abbreviated date or a
 * date with its year. Day distances all come from daysBetween, which compares local midnights, and
 * the isToday, isYesterday, isTomorrow and isWithinLastWeek checks read its sign. Several public
 * entry points are thin wrappers that fix boolean switches before reaching formatRelativeDate or
 * formatFullRelative. formatRelativeDate can pass today's timestamps to formatTodayOrDate, which
 * in turn falls back to formatFullRelative; formatFullRelative calls neither, so the chain ends
 * there. Results depend on the current clock, default time zone and locale at call time.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrazo.binder.ui.util.AndroidUtils;

import app.config.AppPlurals;
import app.config.StringRes;

import app.core.AppContext;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtils {
    /**
     * Shows the date only, abbreviated; FORMAT_SHOW_YEAR is added only when the timestamp is
     * outside the current calendar year.
     */
    public static String formatShortTime(long timestamp) {
        int flags = DateUtils.FORMAT_SHOW_DATE;

        if (isThisYear(timestamp)) {
            flags |= DateUtils.FORMAT_ABBREV_ALL;
        } else {
            flags |= DateUtils.FORMAT_ABBREV_ALL;
            flags |= DateUtils.FORMAT_SHOW_YEAR;
        }

        return DateUtils.formatDateTime(AppContext.getContext(), timestamp, flags);
    }

    /**
     * showTime matters only outside the current year, where true gives FORMAT_NUMERIC_DATE without
     * the year flag and false gives an abbreviated date with the year; inside the year both give
     * an abbreviated date.
     */
    public static String formatDateOrTime(long timestamp, boolean showTime) {
        int flags = DateUtils.FORMAT_SHOW_DATE;
        if (isThisYear(timestamp)) {
            flags |= DateUtils.FORMAT_ABBREV_ALL;
        } else {
            if (showTime) {
                flags |= DateUtils.FORMAT_NUMERIC_DATE;
            } else {
                flags |= DateUtils.FORMAT_ABBREV_ALL;
                flags |= DateUtils.FORMAT_SHOW_YEAR;
            }
        }
        return DateUtils.formatDateTime(AppContext.getContext(), timestamp, flags);
    }

    /**
     * The checks run in a fixed order and the first match wins, with days taken as
     * daysBetween(now, timestamp), so past dates are negative. Tomorrow is always worded, and only
     * yesterday can be switched off. Example: a timestamp one day back with showYesterday false
     * skips the yesterday word; -1 lies in isWithinLastWeek's range, so it comes out as a weekday
     * name when weekday is set.
     */
    public static String formatRelativeDate(long timestamp, boolean showTodayAt, boolean weekday,
                                            boolean showTime, boolean showYesterday) {
        long days = daysBetween(System.currentTimeMillis(), timestamp);
        Context context = AppContext.getContext();
        if (days == 0) {
            // With showTodayAt the call goes to formatTodayOrDate with true, which for a today
            // timestamp returns only the time; otherwise the result is the bare today word.
            return showTodayAt
                    ? formatTodayOrDate(timestamp, true) : context.getString(StringRes.TODAY);
        }

        if ((days == -1) && showYesterday) {
            return context.getString(StringRes.YESTERDAY);
        }

        if (days == 1) {
            return context.getString(StringRes.TOMORROW);
        }

        // Matches 2 to 6 days back, and 1 day back only when showYesterday was false; future dates
        // never match because the range is negative only.
        if (isWithinLastWeek(timestamp) && weekday) {
            return DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_WEEKDAY);
        }

        // Any other date in the current year, past or future beyond tomorrow, gets an abbreviated
        // date without the year.
        if (isThisYear(timestamp)) {
            int flags = DateUtils.FORMAT_SHOW_DATE;
            flags |= DateUtils.FORMAT_ABBREV_ALL;
            return DateUtils.formatDateTime(context, timestamp, flags);
        }

        // Outside the current year, showTime selects FORMAT_NUMERIC_DATE with no explicit year
        // flag; otherwise the date is abbreviated with its year.
        int flags = DateUtils.FORMAT_SHOW_DATE;
        if (showTime) {
            flags |= DateUtils.FORMAT_NUMERIC_DATE;
        } else {
            flags |= DateUtils.FORMAT_ABBREV_ALL;
            flags |= DateUtils.FORMAT_SHOW_YEAR;
        }
        return DateUtils.formatDateTime(context, timestamp, flags);
    }

    // With date and timestamp
    public static String formatFullRelative(long timestamp, boolean showTodayAt, boolean weekday) {
        // Uses the same order of checks as formatRelativeDate, but every branch carries the time
        // of day, formatted with the flags AndroidUtils.getDateFormatFlags gives for this context.
        Context context = AppContext.getContext();
        String string;
        // DateUtils.isToday compares against the device's date; the result is the time alone
        // unless showTodayAt puts the today word and a comma in front.
        if (DateUtils.isToday(timestamp)) {
            int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE;
            flags |= AndroidUtils.getDateFormatFlags(context);
            if (showTodayAt) {
                string = context.getString(StringRes.TODAY) + ", "
                        + DateUtils.formatDateTime(context, timestamp, flags);
            } else {
                string = DateUtils.formatDateTime(context, timestamp, flags);
            }
            return string;
        }

        // isYesterday and isTomorrow measure from the timestamp to now, so yesterday is +1 day and
        // tomorrow -1 day; each gets its word, a comma and the time.
        if (isYesterday(timestamp)) {
            int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE;
            flags |= AndroidUtils.getDateFormatFlags(context);
            return context.getString(StringRes.YESTERDAY) + ", "
                    + DateUtils.formatDateTime(context, timestamp, flags);
        }

        if (isTomorrow(timestamp)) {
            int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE;
            flags |= AndroidUtils.getDateFormatFlags(context);
            return context.getString(StringRes.TOMORROW) + ", "
                    + DateUtils.formatDateTime(context, timestamp, flags);
        }

        // Yesterday has already been handled, so this covers 2 to 6 days back; the weekday name
        // and the time come from two separate formatDateTime calls joined with a comma.
        if (isWithinLastWeek(timestamp) && weekday) {
            return DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_WEEKDAY)
                    + ", " + DateUtils.formatDateTime(context, timestamp,
                    DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getDateFormatFlags(context));
        }

        // Other dates in the current year get an abbreviated date plus time; the branch below adds
        // FORMAT_SHOW_YEAR for every other year.
        if (isThisYear(timestamp)) {
            int flags = DateUtils.FORMAT_SHOW_TIME;
            flags |= DateUtils.FORMAT_SHOW_DATE;
            flags |= DateUtils.FORMAT_ABBREV_ALL;
            flags |= AndroidUtils.getDateFormatFlags(context);
            return DateUtils.formatDateTime(context, timestamp, flags);
        }

        int flags = DateUtils.FORMAT_SHOW_TIME;
        flags |= DateUtils.FORMAT_SHOW_DATE;
        flags |= DateUtils.FORMAT_SHOW_YEAR;
        flags |= DateUtils.FORMAT_ABBREV_ALL;
        flags |= AndroidUtils.getDateFormatFlags(context);
        return DateUtils.formatDateTime(context, timestamp, flags);

    }

    public static String formatTimeOfDay(long timestamp) {
        // Only FORMAT_SHOW_DATE is set, so the output is a date without a time; the year is added
        // only outside the current year.
        int flags = DateUtils.FORMAT_SHOW_DATE;
        if (isThisYear(timestamp)) {
            flags |= DateUtils.FORMAT_ABBREV_ALL;
        } else {
            flags |= DateUtils.FORMAT_ABBREV_ALL;
            flags |= DateUtils.FORMAT_SHOW_YEAR;
        }
        return DateUtils.formatDateTime(AppContext.getContext(), timestamp, flags);
    }

    /**
     * Builds whole weeks, then whole days, from a span in milliseconds using plural resources; any
     * remainder under a day is dropped, and zero, negative or under-a-day spans give "". Example:
     * 9 days is 777,600,000 ms, which gives week 1 and a remainder of 172,800,000, then day 2. The
     * result is the DURATION_WEEKS text for 1, a space, and the DURATION_DAYS text for 2.
     */
    public static String formatDuration(Context context, long duration) {
        String durationString = "";
        if (duration <= 0)
            return durationString;
        // 1000*60*60*24*7 is 604,800,000, computed in int, which still fits below
        // Integer.MAX_VALUE, so the constant does not overflow before the comparison with the
        // long.
        if (duration >= 1000 * 60 * 60 * 24 * 7) {
            int week = (int) (duration / (1000 * 60 * 60 * 24 * 7));
            durationString += context.getResources().getQuantityString(AppPlurals.DURATION_WEEKS, week, week);
            duration = duration % (1000 * 60 * 60 * 24 * 7);
        }
        if (duration >= 1000 * 60 * 60 * 24) {
            int day = (int) (duration / (1000 * 60 * 60 * 24));
            // The space is added only when a week part came first, so a span under a week starts
            // directly with the day text.
            if (!TextUtils.isEmpty(durationString))
                durationString += " ";
            durationString += context.getResources().getQuantityString(AppPlurals.DURATION_DAYS, day, day);
            duration = duration % (1000 * 60 * 60 * 24);
        }
        return durationString;
    }

    /**
     * with date and timestamp
     */
    public static String formatTodayOrDate(long timestamp, boolean showTodayAt) {
        // A today timestamp with showTodayAt gives only the time. Every other case goes through
        // formatRelativeDefault to formatFullRelative with showTodayAt and weekday both true,
        // including today without showTodayAt, which then reads as the today word, a comma and the
        // time.
        if (DateUtils.isToday(timestamp) && showTodayAt) {
            int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE;
            flags |= AndroidUtils.getDateFormatFlags(AppContext.getAppInstance().getApplicationContext());
            return DateUtils.formatDateTime(AppContext.getAppInstance().getApplicationContext(), timestamp, flags);
        } else {
            return DateFormatUtils.formatRelativeDefault(timestamp);
        }
    }

    /**
     * with timestamp
     */
    public static String formatDayAndTime(long timestamp) {
        // Uses the same flags as the today branch of formatFullRelative, without any relative word
        // in front.
        int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE;
        flags |= AndroidUtils.getDateFormatFlags(AppContext.getAppInstance().getApplicationContext());
        return DateUtils.formatDateTime(AppContext.getAppInstance().getApplicationContext(), timestamp, flags);
    }

    /**
     * With alwaysShowDate the result is the ON_DATE text around formatDateOrTime's date, whatever
     * the distance from now. Otherwise the near days get their own strings, and the rest are split
     * into past and future.
     */
    public static String formatActivityTime(Context context, long datetime, boolean alwaysShowDate) {
        if (alwaysShowDate) {
            return context.getString(StringRes.ON_DATE, DateFormatUtils.formatDateOrTime(datetime, false));
        } else {
            // The TODAY_AT, YESTERDAY_AT and TOMORROW_AT strings are returned as they are, with no
            // formatted argument.
            if (isToday(datetime)) {
                return context.getString(StringRes.TODAY_AT);
            }

            if (isYesterday(datetime)) {
                return context.getString(StringRes.YESTERDAY_AT);
            }

            if (isTomorrow(datetime)) {
                return context.getString(StringRes.TOMORROW_AT);
            }

            // All switches are off here, and today, yesterday and tomorrow were taken above, so
            // formatRelativeDate can only return an abbreviated date, with the year when outside
            // the current year.
            if (datetime < System.currentTimeMillis()) {
                return context.getString(StringRes.PAST_DATE, DateFormatUtils.formatRelativeDate(datetime, false, false, false, false));
            }

            return context.getString(StringRes.ON_DATE, DateFormatUtils.formatRelativeDate(datetime, false, false, false, false));
        }
    }

    /**
     * Truncates both instants to local midnight in the default time zone, then divides the gap by
     * 86,400,000, rounding to the nearest whole day. The sign follows endDate minus startDate: start on the
     * 10th and end on the 7th gives -3, and the reverse gives 3.
     */
    public static long daysBetween(long startDate, long endDate) {
        Calendar sCalendar = Calendar.getInstance(Locale.getDefault());
        sCalendar.setTimeInMillis(startDate);
        sCalendar.set(Calendar.HOUR_OF_DAY, 0);
        sCalendar.set(Calendar.MINUTE, 0);
        sCalendar.set(Calendar.SECOND, 0);
        sCalendar.set(Calendar.MILLISECOND, 0);
        long sTime = sCalendar.getTimeInMillis();

        sCalendar.setTimeInMillis(endDate);
        sCalendar.set(Calendar.HOUR_OF_DAY, 0);
        sCalendar.set(Calendar.MINUTE, 0);
        sCalendar.set(Calendar.SECOND, 0);
        sCalendar.set(Calendar.MILLISECOND, 0);
        long eTime = sCalendar.getTimeInMillis();

        // Rounding instead of truncating lets a span crossing a daylight-saving change, 23 or 25
        // hours between midnights, still count as exactly one day.
        return Math.round((eTime - sTime) / 86400000d);
    }

    /**
     * Compares only the YEAR fields in the default time zone, so 31 December and 1 January of the
     * next year differ even if they are minutes apart.
     */
    public static boolean isSameYear(long date1, long date2) {
        final Calendar calCurr = Calendar.getInstance();
        calCurr.setTime(new Date(date2));

        // determine if same year with calendar 2
        final Calendar calCreatedDate = Calendar.getInstance();
        calCreatedDate.setTimeInMillis(date1);
        return (calCreatedDate.get(Calendar.YEAR) == calCurr.get(Calendar.YEAR));
    }

    public static boolean isThisYear(long date1) {
        final Calendar calCurr = Calendar.getInstance();
        calCurr.setTime(new Date(System.currentTimeMillis()));

        // determine if same year as the current date
        final Calendar calCreatedDate = Calendar.getInstance();
        calCreatedDate.setTimeInMillis(date1);
        return (calCreatedDate.get(Calendar.YEAR) == calCurr.get(Calendar.YEAR));
    }

    /**
     * The wrapper chain through formatRelativeFlags and formatRelativeWithFlags ends in
     * formatRelativeDate with showTodayAt false, weekday true, showTime false and showYesterday
     * true. That gives day words for today, yesterday and tomorrow, a weekday for 2 to 6 days
     * back, and otherwise an abbreviated date.
     */
    public static String formatDefaultDateTime(long timestamp) {
        return formatRelativeFlags(timestamp, false /* don't show today at */,
                false /* don't show time */);
    }

    public static String formatRelativeFlags(long timestamp, boolean showTodayAt,
                                             boolean showTime) {
        return formatRelativeWithFlags(timestamp, showTodayAt, true /* show weekday */,
                showTime);
    }

    public static String formatRelativeWithFlags(long timestamp, boolean showTodayAt,
                                                 boolean weekday, boolean showTime) {
        return formatRelativeDate(timestamp, showTodayAt, weekday, showTime,
                true /* show yesterday */);
    }

    /**
     * Ends in formatFullRelative with showTodayAt and weekday both true, so every result includes
     * the time of day.
     */
    public static String formatRelativeDefault(long timestamp) {
        return formatRelativeOrToday(timestamp, true /* show weekday */);
    }

    public static String formatRelativeOrToday(long timestamp, boolean weekday) {
        return formatFullRelative(timestamp, true /* show today at */, weekday);
    }

    /**
     * Passing false sends today's timestamps to formatRelativeDefault as well, so they come out as
     * the today word, a comma and the time.
     */
    public static String formatTodayTime(long timestamp) {
        return formatTodayOrDate(timestamp, false);
    }

    /**
     * True for 1 to 6 days back; today, any future date and a date 7 days back are excluded.
     */
    public static boolean isWithinLastWeek(long timestamp) {
        long days = daysBetween(System.currentTimeMillis(), timestamp);
        return (days > -7) && (days < 0);
    }

    public static boolean isToday(long timestamp) {
        long days = daysBetween(System.currentTimeMillis(), timestamp);
        return days == 0;
    }

    /**
     * The arguments are in the reverse order from isToday, so a timestamp on the previous calendar
     * day gives +1.
     */
    public static boolean isYesterday(long timestamp) {
        long days = daysBetween(timestamp, System.currentTimeMillis());
        return days == 1;
    }

    public static boolean isTomorrow(long timestamp) {
        // A timestamp on the next calendar day gives -1 because the arguments run from the
        // timestamp to now.
        long days = daysBetween(timestamp, System.currentTimeMillis());
        return days == -1;
    }

    /** Yesterday: recent enough to be worded as "recently" beside today. */
    public static boolean isRecentDate(long timestamp) {
        return isYesterday(timestamp);
    }

    /** A date as the locale writes it, with its time of day when withTime. */
    public static String formatDate(long timestamp, boolean withTime) {
        return DateUtils.formatDateTime(AppContext.getContext(), timestamp, DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_ABBREV_MONTH | (withTime ? DateUtils.FORMAT_SHOW_TIME : 0));
    }

    /** When an action falls due: its date and time. */
    public static String formatDueTime(long timestamp) {
        return formatDate(timestamp, true);
    }

    /** A date as the locale writes it. */
    public static String formatDate(Context context, long timestamp) {
        return DateUtils.formatDateTime(context, timestamp,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /** "Due <date>", or "Was due <date>" once the action is done. */
    public static String formatDueDate(Context context, long timestamp, boolean done) {
        return (done ? "Was due " : "Due ") + formatDate(context, timestamp);
    }

    /** Within a day of now, before or after (a due date about to come or just gone). */
    public static boolean isWithinDay(long timestamp) {
        // A value of 0 or less is treated as no date set. Otherwise the gap must be strictly under
        // 86,400,000 ms of real elapsed time, not calendar days, so 23:00 yesterday qualifies when
        // it is 01:00 today.
        return timestamp > 0 && Math.abs(timestamp - System.currentTimeMillis()) < 24L * 60 * 60 * 1000;
    }
}
