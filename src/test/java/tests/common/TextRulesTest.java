package tests.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.dateformat.DateFormatter;
import app.text.StringUtil;
import app.util.DurationFormatter;
import app.util.StringUtils;
import com.belrazo.util.Log;

/** The text rules screens rest on: log placeholders, blank and name tests, durations, dates. */
@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

    @Test
    public void logFillsPlaceholdersInOrderAndKeepsExtraBraces() {
        assertEquals("a=1, b=two", Log.format("a={}, b={}", 1, "two"));
        assertEquals("x={} y=null", Log.format("x={} y={}", "{}", null));
        assertEquals("no args {}", Log.format("no args {}"));
    }

    @Test
    public void blankAndContainsIgnoreCase() {
        assertTrue(StringUtil.isBlank(" \t\n"));
        assertFalse(StringUtil.isBlank(" x "));
        assertTrue(StringUtils.containsIgnoreCase("Alice Smith", "SMI"));
        assertFalse(StringUtils.containsIgnoreCase(null, "a"));
        assertEquals("a, c", StringUtils.join(Arrays.asList("a", "", null, "c"), ", "));
        assertTrue(StringUtil.isPhoneNumber("+1 (555) 010-2030"));
        assertFalse(StringUtil.isPhoneNumber("bob@example.com"));
    }

    @Test
    public void durationRoundsLeftoverMinutesUp() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("1 minute", DurationFormatter.formatDuration(c, 5_000));
        assertEquals("1 hour 2 minutes", DurationFormatter.formatDuration(c, 3_660_001));
        assertEquals("2 hours", DurationFormatter.formatDuration(c, 7_200_000).trim());
    }

    @Test
    public void dateFormatterIsSharedPerPatternZoneAndLocale() {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        DateFormatter f = DateFormatter.getInstance("yyyy-MM-dd HH:mm", utc, Locale.US);
        assertTrue(f == DateFormatter.getInstance("yyyy-MM-dd HH:mm", utc, Locale.US));
        assertEquals("1970-01-02 03:04", f.formatDate(new Date(((24 + 3) * 60 + 4) * 60_000L)));
    }
}
