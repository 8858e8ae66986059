package tests.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.vo.RepeatEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import app.config.IdRes;
import core.ICalFactory;
import parcel.ParcelUtils;
import repeat.RepeatEndFragment;
import repeat.RepeatOptionFragment;

/**
 * On the repeat screens of a meeting being scheduled, the person picks "every 2 weeks on
 * Monday and Friday" and an end date; the schedule screen gets that choice back and sends it as
 * the meeting's RRULE.
 */
@RunWith(RobolectricTestRunner.class)
public class RepeatScreensTest {
    private static final TimeZone ZONE = TimeZone.getTimeZone("Europe/Paris");

    private static long wednesdayStart() {
        Calendar c = Calendar.getInstance(ZONE);
        c.clear();
        c.set(2027, Calendar.MARCH, 3, 10, 0, 0); // a Wednesday
        return c.getTimeInMillis();
    }

    private static FragmentActivity host(androidx.fragment.app.Fragment fragment, Bundle args) {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    private static RepeatEntity resultOf(Activity activity) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent data = shadow.getResultIntent();
        assertNotNull(data);
        return ParcelUtils.unwrap(data.getParcelableExtra("RepeatEntity"));
    }

    @Test
    public void everyTwoWeeksOnMondayAndFridayUntilAprilBecomesTheRRule() {
        Bundle args = new Bundle();
        args.putParcelable("RepeatEntity", ParcelUtils.wrap(new RepeatEntity(0, 4)));
        args.putLong("startTime", wednesdayStart());
        args.putSerializable("extra_timezone", ZONE);
        FragmentActivity activity = host(new RepeatOptionFragment(), args);

        ((RadioGroup) activity.findViewById(IdRes.rg_repeat_frequency)).check(IdRes.rb_repeat_weekly);
        ((EditText) activity.findViewById(IdRes.et_repeat_interval)).setText("2");
        LinearLayout days = activity.findViewById(IdRes.layout_repeat_weekdays);
        for (int i = 0; i < days.getChildCount(); i++) {
            CheckBox box = (CheckBox) days.getChildAt(i);
            box.setChecked("Monday".equals(box.getTag()) || "Friday".equals(box.getTag()));
        }
        activity.findViewById(IdRes.btn_repeat_done).performClick();
        RepeatEntity repeat = resultOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("Monday", "Friday"), repeat.getSelectDays());

        Bundle endArgs = new Bundle();
        endArgs.putParcelable("RepeatEntity", ParcelUtils.wrap(repeat));
        endArgs.putLong("extra_schedule_meet_start_time", wednesdayStart());
        endArgs.putSerializable("extra_timezone", ZONE);
        FragmentActivity endScreen = host(new RepeatEndFragment(), endArgs);
        ((RadioGroup) endScreen.findViewById(IdRes.rg_repeat_end)).check(IdRes.rb_repeat_end_on_date);
        ((DatePicker) endScreen.findViewById(IdRes.dp_repeat_end)).updateDate(2027, Calendar.APRIL, 30);
        endScreen.findViewById(IdRes.btn_repeat_done).performClick();
        RepeatEntity ended = resultOf(endScreen);

        // 30 April 23:59:59 in Paris (UTC+2) is 21:59:59 UTC
        assertEquals("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,FR;UNTIL=20270430T215959Z",
                new ICalFactory().getRepeatConverter().toRRule(ended));
    }

    @Test
    public void aWeeklyRepeatWithoutDaysFallsOnTheMeetingsWeekday() {
        Bundle args = new Bundle();
        args.putLong("startTime", wednesdayStart());
        args.putSerializable("extra_timezone", ZONE);
        FragmentActivity activity = host(new RepeatOptionFragment(), args);
        ((RadioGroup) activity.findViewById(IdRes.rg_repeat_frequency)).check(IdRes.rb_repeat_weekly);
        activity.findViewById(IdRes.btn_repeat_done).performClick();
        assertEquals(Arrays.asList("Wednesday"), resultOf(activity).getSelectDays());
    }

    @Test
    public void anEndBeforeTheStartIsRefused() {
        Bundle args = new Bundle();
        RepeatEntity daily = new RepeatEntity(RepeatEntity.FREQ_DAILY, RepeatEntity.END_NEVER);
        args.putParcelable("RepeatEntity", ParcelUtils.wrap(daily));
        args.putLong("extra_schedule_meet_start_time", wednesdayStart());
        args.putSerializable("extra_timezone", ZONE);
        FragmentActivity activity = host(new RepeatEndFragment(), args);
        ((RadioGroup) activity.findViewById(IdRes.rg_repeat_end)).check(IdRes.rb_repeat_end_on_date);
        ((DatePicker) activity.findViewById(IdRes.dp_repeat_end)).updateDate(2027, Calendar.MARCH, 1);
        activity.findViewById(IdRes.btn_repeat_done).performClick();
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());
    }
}
