package tests.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.DateFormatUtils;
import app.util.DateTimeUtils;
import com.belrazo.binder.ui.util.AndroidUtils;

/** Durations, activity times and byte counts as the screens show them. */
@RunWith(RobolectricTestRunner.class)
public class DateRulesTest {
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void durationsCountWeeksThenDays() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1 week 1 day", DateFormatUtils.formatDuration(context, 8 * DAY));
        assertEquals("2 weeks", DateFormatUtils.formatDuration(context, 14 * DAY + 3600_000L));
        assertEquals("", DateFormatUtils.formatDuration(context, 0));
    }

    @Test
    public void activityTimeNamesTodayAndYesterday() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        assertEquals("today", DateFormatUtils.formatActivityTime(context, now, false));
        assertEquals("yesterday", DateFormatUtils.formatActivityTime(context, now - DAY, false));
        assertEquals("on " + DateFormatUtils.formatRelativeDate(now + 3 * DAY, false, false, false, false),
                DateFormatUtils.formatActivityTime(context, now + 3 * DAY, false));
    }

    @Test
    public void relativeDatesNameYesterdayAndTomorrow() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        assertEquals("Yesterday", DateFormatUtils.formatDefaultDateTime(now - DAY));
        assertEquals("Tomorrow", DateFormatUtils.formatDefaultDateTime(now + DAY));
        assertEquals("tomorrow", DateFormatUtils.formatActivityTime(context, now + DAY, false));
    }

    @Test
    public void byteCountsUseTheLargestUnitAtOneOrMore() {
        assertEquals("512 B", AndroidUtils.formatByteCount(512));
        assertEquals("1.5 KB", AndroidUtils.formatByteCount(1536));
        assertEquals("2.0 MB", AndroidUtils.formatFileSize(2 * 1024 * 1024));
        assertEquals("1.5kB", DateTimeUtils.formatFileSize(1500, true, true));
    }
}
