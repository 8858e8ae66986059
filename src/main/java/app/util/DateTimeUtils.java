/*
 * Formats and compares timestamps for display: relative day words, date-and-time text for chat,
 * ages, elapsed spans, GMT offsets, byte sizes, and dates read in a meeting's time zone. Day
 * distances come from this class's own daysBetween over local midnights, and the isToday,
 * isYesterday, isTomorrow and isWithinLastWeek checks read its sign. formatChatTime builds the
 * date-with-time text and is reached through formatDateWithTime and formatDateTimeOptions. The
 * zone helpers take the device zone and an optional meeting zone, using the device zone when the
 * meeting zone is null. Each call reads the current clock, default locale and default zone, and
 * the class keeps no state between calls.
 */
package app.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.belrazo.binder.ui.util.AndroidUtils;

import app.config.AppPlurals;
import app.config.StringRes;

import app.core.AppContext;
import app.meet.ResultCallback;
import calendar.TimeZoneInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils {

    /**
     * The three day words are unconditional and checked before anything else. After them, 2 to 6
     * days back gets weekday plus abbreviated date when weekday is set; other dates get an
     * abbreviated date, with the year only outside the current year. showTodayAt replaces the
     * today word with formatTodayOrDateTime, which for today gives only the time.
     */
    public static String formatRelativeOrDate(long timestamp, boolean showTodayAt, boolean weekday) {
        long days = daysBetween(System.currentTimeMillis(), timestamp);
        if (days == 0) {
            return showTodayAt ? formatTodayOrDateTime(timestamp) : AppContext.getString(StringRes.TODAY);
        } else if (days == 1) {
            return AppContext.getString(StringRes.TOMORROW);
        } else if (days == -1) {
            return AppContext.getString(StringRes.YESTERDAY);
        } else if (isWithinLastWeek(timestamp) && weekday) {
            return DateUtils.formatDateTime(AppContext.getAppInstance().getApplicationContext(), timestamp, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        } else if (isThisYear(timestamp)) {
            return DateUtils.formatDateTime(AppContext.getAppInstance().getApplicationContext(), timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        } else {
            return DateUtils.formatDateTime(AppContext.getAppInstance().getApplicationContext(), timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
        }
    }

    /**
     * Parses in the default zone and locale with a lenient SimpleDateFormat, so out-of-range
     * fields roll over instead of failing. The method returns null for null input, and also for
     * text that cannot be parsed, after printing the exception.
     */
    public static Date parseDateTime(String timeString) {
        if (timeString == null)
            return null;
        // 2014-01-02 12:13
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date time = null;
        try {
            time = sdf.parse(timeString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Follows the order of DateFormatUtils.formatFullRelative but joins each day word to the time
     * with a space, not a comma. withRelativeTodayAt affects only the today prefix, and weekday
     * only the 1 to 6 days back case, which here is a single call showing weekday, date and time.
     */
    public static String formatChatTime(long timestamp, boolean withRelativeTodayAt, boolean weekday) {
        String string;
        if (DateUtils.isToday(timestamp)) {
            int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE;
            flags |= AndroidUtils.getDateFormatFlags(AppContext.getAppInstance().getApplicationContext());
            if (withRelativeTodayAt) {
                string = AppContext.getString(StringRes.TODAY) + " " + DateUtils.formatDateTime(AppContext.getAppInstance().getApplicationContext(), timestamp, flags);
            } else {
                string = DateUtils.formatDateTime(AppContext.getAppInstance().getApplicationContext(), timestamp, flags);
            }
        } else if (isYesterday(timestamp)) {
            int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE;
            flags |= AndroidUtils.getDateFormatFlags(AppContext.getAppInstance().getApplicationContext());
            string = AppContext.getString(StringRes.YESTERDAY) + " " + DateUtils.formatDateTime(AppContext.getAppInstance().getApplicationContext(), timestamp, flags);
        } else if (isTomorrow(timestamp)) {
            int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE;
            flags |= AndroidUtils.getDateFormatFlags(AppContext.getAppInstance().getApplicationContext());
            string = AppContext.getString(StringRes.TOMORROW) + " " + DateUtils.formatDateTime(AppContext.getAppInstance().getApplicationContext(), timestamp, flags);
        } else if (isWithinLastWeek(timestamp) && weekday) {
            int flags = DateUtils.FORMAT_SHOW_TIME;
            flags |= DateUtils.FORMAT_SHOW_DATE;
            flags |= DateUtils.FORMAT_SHOW_WEEKDAY;
            flags |= DateUtils.FORMAT_ABBREV_ALL;
            flags |= AndroidUtils.getDateFormatFlags(AppContext.getAppInstance().getApplicationContext());
            string = DateUtils.formatDateTime(AppContext.getAppInstance().getApplicationContext(), timestamp, flags);
        } else if (isThisYear(timestamp)) {
            int flags = DateUtils.FORMAT_SHOW_TIME;
            flags |= DateUtils.FORMAT_SHOW_DATE;
            flags |= DateUtils.FORMAT_ABBREV_ALL;
            flags |= AndroidUtils.getDateFormatFlags(AppContext.getAppInstance().getApplicationContext());
            string = DateUtils.formatDateTime(AppContext.getAppInstance().getApplicationContext(), timestamp, flags);
        } else {
            int flags = DateUtils.FORMAT_SHOW_TIME;
            flags |= DateUtils.FORMAT_SHOW_DATE;
            flags |= DateUtils.FORMAT_SHOW_YEAR;
            flags |= DateUtils.FORMAT_ABBREV_ALL;
            flags |= AndroidUtils.getDateFormatFlags(AppContext.getAppInstance().getApplicationContext());
            string = DateUtils.formatDateTime(AppContext.getAppInstance().getApplicationContext(), timestamp, flags);
        }

        return string;
    }

    public static String formatDateToString(long timestamp, String pattern) {
        return formatWithPattern(timestamp, pattern);
    }

    /**
     * A timestamp of exactly 0 is treated as unset and gives "". The pattern is applied in the
     * default locale and zone, and an invalid pattern makes the SimpleDateFormat constructor throw
     * IllegalArgumentException.
     */
    public static String formatWithPattern(long timestamp, String pattern) {
        if (timestamp == 0) return "";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(new Date(timestamp));
    }

    /**
     * Counts whole 24-hour spans, truncated, rather than calendar days. Example: 47 hours gives 1
     * and falls back to formatDateWithTime, while 50 hours gives 2 and the DAYS_AGO_FORMAT text
     * with 2. A target later than now gives a negative count and also takes the date path.
     */
    public static String formatDaysAgo(long now, long target) {
        long diff = now - target;
        // 1000*60*60*24 is 86,400,000, which fits in int; the long difference is divided first,
        // then cast.
        int dayCount = (int) (diff / (1000 * 60 * 60 * 24));
        if (dayCount < 2) {
            return formatDateWithTime(target);
        } else {
            return String.format(AppContext.getString(StringRes.DAYS_AGO_FORMAT), dayCount);
        }
    }

    /**
     * Only today, tomorrow and yesterday are relative; any other date gets an abbreviated date
     * with its year, even in the current year.
     */
    public static String formatSmartDate(long timestamp) {
        long days = daysBetween(System.currentTimeMillis(), timestamp);
        if (days == 0) {
            return AppContext.getString(StringRes.TODAY);
        }
        if (days == 1) {
            return AppContext.getString(StringRes.TOMORROW);
        }
        if (days == -1) {
            return AppContext.getString(StringRes.YESTERDAY);
        }

        return DateUtils.formatDateTime(AppContext.getAppInstance().getApplicationContext(), timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
    }

    public static String formatDateWithDayName(long timestamp) {

        // The date with an abbreviated month is always formatted; only today and yesterday get a
        // word and comma in front, and tomorrow stays a bare date.
        String result = DateUtils.formatDateTime(AppContext.getContext(), timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);

        if (DateTimeUtils.isToday(timestamp))
            result = AppContext.getString(StringRes.TODAY) + ", " + result;
        else if (DateTimeUtils.isYesterday(timestamp))
            result = AppContext.getString(StringRes.YESTERDAY) + ", " + result;

        return result;
    }

    /** The time of day, with the date in front when withDate is set. */
    public static String formatTime(long timestamp, boolean withDate) {
        int flags = DateUtils.FORMAT_SHOW_TIME | (withDate ? DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH : 0);
        return DateUtils.formatDateTime(AppContext.getContext(), timestamp, flags);
    }

    /** How long ago then was, seen from now ("5 minutes ago"). */
    public static String formatElapsed(long now, long then) {
        // MINUTE_IN_MILLIS is the smallest unit reported, so spans are given in minutes or larger
        // units.
        return DateUtils.getRelativeTimeSpanString(then, now, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static String formatDateTimeShort(long date) {
        int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE;
        flags |= AndroidUtils.getDateFormatFlags(AppContext.getAppInstance().getApplicationContext());
        return DateUtils.formatDateTime(AppContext.getAppInstance().getApplicationContext(), date, flags);
    }

    /**
     * Measures from the last millisecond of today, so any time earlier today gives 0 days and the
     * today word, and any time yesterday gives 1. Months are taken as 30 days and years as 12 such
     * months: 31 to 59 days give 1 month, and 400 days give 13 months and so 1 year. A timestamp
     * after today gives a negative count, which still takes the days branch.
     */
    public static String formatAge(long timestamp) {
        String age = "";
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 23);
        today.set(Calendar.MINUTE, 59);
        today.set(Calendar.SECOND, 59);
        today.set(Calendar.MILLISECOND, 999);
        long duration = today.getTimeInMillis() - timestamp;
        int days = (int) (duration / 86400000L);
        if (days == 0) {
            age = AppContext.getString(StringRes.TODAY);
        } else if (days < 31) {
            age = AppContext.getQuantityString(AppPlurals.AGE_DAYS, days, days);
        } else {
            int month = days / 30;
            if (month < 12) {
                age = AppContext.getQuantityString(AppPlurals.AGE_MONTHS, month, month);
            } else {
                int year = month / 12;
                age = AppContext.getQuantityString(AppPlurals.AGE_YEARS, year, year);
            }
        }

        return age;
    }

    /**
     * Today gives the time alone; every other day goes to formatDateWithTime, which is
     * formatChatTime with the today prefix and weekday both on.
     */
    public static String formatTodayOrDateTime(long timestamp) {

        if (DateUtils.isToday(timestamp)) {
            int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE;
            flags |= AndroidUtils.getDateFormatFlags(AppContext.getAppInstance().getApplicationContext());
            return DateUtils.formatDateTime(AppContext.getAppInstance().getApplicationContext(), timestamp, flags);
        } else {
            return formatDateWithTime(timestamp);
        }
    }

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

        // Rounding instead of truncating keeps a 23-hour or 25-hour gap across a daylight-saving
        // change counted as one whole day.
        return Math.round((eTime - sTime) / 86400000.0);
    }

    /**
     * Joins the locale's medium date, a space, the locale's time format output and a separate
     * ":ss" formatter's seconds placed directly after it.
     */
    public static String formatCurrentDateTime(Context context) {

        SimpleDateFormat sc = new SimpleDateFormat(":ss");

        final DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        final DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        final Date date = new Date(System.currentTimeMillis());
        return dateFormat.format(date) + " " + timeFormat.format(date) + sc.format(date);


    }

    /**
     * 获取某一天的起始时间
     */
    public static long startOfDay(long timestamp) {
        // Truncates to local midnight in the default zone, as daysBetween does inline for both of
        // its inputs.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Starts from the raw offset and adds one hour if the zone is in daylight time at this moment,
     * not at any other date. Example: a raw 19,800,000 ms gives hours 5 and minutes 30, so
     * "GMT+05:30". A raw -12,600,000 gives -3 and -30; the sign comes from the total, and Math.abs
     * strips each part, giving "GMT-03:30".
     */
    public static String formatGmtOffset(TimeZone timeZone) {
        long milliOffset = timeZone.getRawOffset();
        int hourOffset = (int) (milliOffset / 3600000L);
        int minutesOffset =
                (int) ((milliOffset % 3600000L) / 60000L);
        Date now = GregorianCalendar.getInstance().getTime();
        if (timeZone.inDaylightTime(now)) {
            milliOffset += 3600000L;
            hourOffset += 1;
        }
        StringBuilder result = new StringBuilder();
        String sign = milliOffset >= 0 ? "+" : "-";
        result.append("GMT");
        result.append(sign);
        hourOffset = Math.abs(hourOffset);
        // "%1$02d" pads to two digits, so 5 becomes "05" and 30 stays "30".
        String hourString = String.format("%1$02d", hourOffset);
        result.append(hourString);
        result.append(":");
        minutesOffset = Math.abs(minutesOffset);
        String minString = String.format("%1$02d", minutesOffset);
        result.append(minString);
        return result.toString();
    }

    /**
     * Checking if it's this year.
     *
     * @return true if it's this year otherwise false.
     */
    public static boolean isThisYear(long timestamp) {
        final Calendar calCurr = Calendar.getInstance();
        calCurr.setTime(new Date(System.currentTimeMillis()));

        // determine if same year as the current date
        final Calendar calCreatedDate = Calendar.getInstance();
        calCreatedDate.setTimeInMillis(timestamp);
        return (calCreatedDate.get(Calendar.YEAR) == calCurr.get(Calendar.YEAR));
    }

    /**
     * Setting HOUR_OF_DAY to 24 relies on the default lenient Calendar rolling over to midnight at
     * the start of tomorrow, so any time today or earlier returns true.
     */
    public static boolean isBeforeEndOfToday(long timestamp) {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 24);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long endOfDay = calendar.getTimeInMillis();
        return (timestamp < endOfDay);
    }

    public static String formatDateWithTime(long timestamp) {
        return formatDateTimeOptions(timestamp, true);
    }

    /**
     * showTime is passed on as formatChatTime's weekday switch, so it decides whether dates 2 to 6
     * days back show their weekday.
     */
    public static String formatDateTimeOptions(long timestamp, boolean showTime) {
        return formatChatTime(timestamp, true, showTime);
    }

    /**
     * Flags give a date with its year and no FORMAT_SHOW_TIME.
     */
    public static String formatTimeOnly(long timestamp) {
        return DateUtils.formatDateTime(AppContext.getAppInstance().getApplicationContext(),
                timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String formatShortDate(long timestamp) {
        return DateUtils.formatDateTime(AppContext.getAppInstance().getApplicationContext(), timestamp,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
    }

    /**
     * True for 1 to 6 days back; today, future dates and dates 7 or more days back are excluded.
     */
    public static boolean isWithinLastWeek(long timestamp) {
        long days = daysBetween(System.currentTimeMillis(), timestamp);
        return (days > -7) && (days < 0);
    }

    /**
     * Compares local calendar days in the default zone; because a result of 0 is symmetric, the
     * order of the arguments does not matter.
     */
    public static boolean isSameDay(long date1, long date2) {
        long days = daysBetween(date1, date2);
        return (days == 0);
    }

    public static boolean isWithinToday(long timestamp) {
        return isToday(timestamp);
    }

    public static boolean isToday(long timestamp) {
        long days = daysBetween(System.currentTimeMillis(), timestamp);
        return days == 0;
    }

    /**
     * The arguments run from the timestamp to now, so the previous calendar day gives +1;
     * isTomorrow uses the same order and looks for -1.
     */
    public static boolean isYesterday(long timestamp) {
        long days = daysBetween(timestamp, System.currentTimeMillis());
        return days == 1;
    }

    public static boolean isTomorrow(long timestamp) {
        long days = daysBetween(timestamp, System.currentTimeMillis());
        return days == -1;
    }

    /** A byte count in the largest unit that keeps it at 1 or more: 1536 gives "1.5 KB" (si: powers of 1000). */
    public static String formatByteCount(long bytes, boolean si) {
        return formatFileSize(bytes, si, false);
    }

    /** As formatByteCount; compact leaves out the space before the unit ("1.5KB"). */
    public static String formatFileSize(long size, boolean si, boolean compact) {
        int unit = si ? 1000 : 1024;
        String space = compact ? "" : " ";
        // Sizes below one unit, including negative ones clamped to 0, are printed as whole bytes
        // with no decimal.
        if (size < unit) return Math.max(size, 0) + space + "B";
        // exp is the whole power of the unit not above size. Example: 5,000,000 with si gives
        // log10 of about 6.7, so exp 2, prefix 'M' and "5.0 MB"; without si it gives 4.77 after
        // dividing by 1024², so "4.8 MB". Locale.US keeps the decimal point a '.' whatever the
        // device locale.
        int exp = (int) (Math.log(size) / Math.log(unit));
        char prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1);
        return String.format(Locale.US, "%.1f%s%cB", size / Math.pow(unit, exp), space, prefix);
    }

    /** Answers the time zone id the device's id stands for (its canonical form), or null if unknown. */
    public static void resolveTimeZone(String id, ResultCallback<String> callback) {
        TimeZone zone = TimeZone.getTimeZone(id);
        callback.onSuccess("GMT".equals(zone.getID()) && !"GMT".equals(id) ? null : zone.getID());
    }

    /** Now, as a file name part (e.g. a new whiteboard's "Whiteboard_2024-05-01 10.30"). */
    public static String formatCurrentTime(Context context) {
        return formatWithPattern(System.currentTimeMillis(), "yyyy-MM-dd HH.mm");
    }

    // ---- times in a meeting's zone ----

    /** The device's zone id, the zone a new meeting is in. */
    public static String getDefaultZoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * A null or empty id falls back to the device's default zone id.
     */
    public static TimeZoneInfo createTimeZoneInfo(String zoneId) {
        return new TimeZoneInfo(zoneId == null || zoneId.isEmpty() ? getDefaultZoneId() : zoneId);
    }

    /**
     * Formats in zone, or in local when zone is null, using the default locale's medium date plus
     * a short time when withTime is set. The zone's short name is appended only when the two
     * zones' total offsets differ at that instant, so two different ids that share an offset then
     * get no label. Daylight time at that instant decides which short name is used.
     */
    private static String formatInZone(Context context, long time, TimeZone local, TimeZone zone, boolean withTime) {
        TimeZone shown = zone != null ? zone : local;
        DateFormat format = withTime
                ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())
                : DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        format.setTimeZone(shown);
        String text = format.format(new Date(time));
        if (local != null && shown != null && local.getOffset(time) != shown.getOffset(time)) {
            text += " (" + shown.getDisplayName(shown.inDaylightTime(new Date(time)), TimeZone.SHORT) + ")";
        }
        return text;
    }

    /** The date and time as read in the meeting's zone, naming the zone when it is not the device's. */
    public static String formatDateTimeWithZone(Context context, long time, TimeZone local, TimeZone zone) {
        return formatInZone(context, time, local, zone, true);
    }

    public static String formatDateWithZone(Context context, long time, TimeZone local, TimeZone zone) {
        return formatInZone(context, time, local, zone, false);
    }

    /** Whether the time reads the same wall-clock hour and minute in both zones. */
    public static boolean isSameLocalTime(Context context, long time, TimeZone local, TimeZone oldZone, TimeZone newZone) {
        if (oldZone == null || newZone == null) {
            return oldZone == newZone;
        }
        return oldZone.getOffset(time) == newZone.getOffset(time);
    }

    /** Now, as a name-safe date and time (for new files' names). */
    public static String formatNow(Context context) {
        return formatDateToString(System.currentTimeMillis(), "yyyyMMdd_HHmmss");
    }

    // The meet editor's names for the zone-aware helpers above.
    public static String formatDateTime(Context context, long time, TimeZone local, TimeZone zone) {
        return formatDateTimeWithZone(context, time, local, zone);
    }

    public static String formatDate(Context context, long time, TimeZone local, TimeZone zone) {
        return formatDateWithZone(context, time, local, zone);
    }

    /** Whether the time falls on the same calendar day in both zones. */
    public static boolean isSameLocalDate(Context context, long time, TimeZone local, TimeZone oldZone, TimeZone newZone) {
        if (oldZone == null || newZone == null) {
            return oldZone == newZone;
        }
        Calendar before = Calendar.getInstance(oldZone);
        before.setTimeInMillis(time);
        Calendar after = Calendar.getInstance(newZone);
        after.setTimeInMillis(time);
        return before.get(Calendar.YEAR) == after.get(Calendar.YEAR)
                && before.get(Calendar.DAY_OF_YEAR) == after.get(Calendar.DAY_OF_YEAR);
    }

    /** The zone id when the device knows it, else "". */
    public static String toTimeZoneId(String zone) {
        if (zone == null || zone.isEmpty()) {
            return "";
        }
        return Arrays.asList(TimeZone.getAvailableIDs()).contains(zone) ? zone : "";
    }

    public static String getDefaultTimeZoneId() {
        return getDefaultZoneId();
    }

    public static TimeZoneInfo getTimeZoneInfo(String zoneId) {
        return createTimeZoneInfo(zoneId);
    }

    /** A set due date that falls on today. */
    public static boolean isDueToday(long timestamp) {
        return timestamp > 0 && isToday(timestamp);
    }
}
