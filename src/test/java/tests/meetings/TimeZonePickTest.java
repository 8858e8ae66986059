package tests.meetings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.belrazo.mepsdk.calendar.TimeZoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;
import java.util.TimeZone;

import app.config.IdRes;
import calendar.TimeZoneInfo;

/**
 * The person searches the time zone list for "paris" and picks it; the schedule screen gets
 * Europe/Paris back with the offset in force at the meeting start.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeZonePickTest {

    @Test
    public void searchingAndPickingReturnsTheZone() {
        Calendar winter = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        winter.clear();
        winter.set(2027, Calendar.JANUARY, 15, 9, 0, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimeZoneActivity.class);
        intent.putExtra("startTime", winter.getTimeInMillis());
        TimeZoneActivity activity = Robolectric.buildActivity(TimeZoneActivity.class, intent).setup().get();

        ((EditText) activity.findViewById(IdRes.et_time_zone_search)).setText("paris");
        ListView list = activity.findViewById(IdRes.lv_time_zones);
        assertEquals(1, list.getAdapter().getCount());
        Shadows.shadowOf(list).performItemClick(0);

        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        TimeZoneInfo picked = (TimeZoneInfo) shadow.getResultIntent().getSerializableExtra("data");
        assertEquals("Europe/Paris", picked.getZoneId());
        assertEquals("(GMT+01:00) Europe/Paris", picked.getDisplayName());
    }
}
