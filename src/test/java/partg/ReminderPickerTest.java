package partg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import picker.ReminderDatePicker;

/**
 * G1.3: a to-do's "remind me" takes a day and then a time of day, and Clear removes the reminder
 * (the listener hears it under the picker's tag).
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderPickerTest {

    @Test
    public void dayThenTimeGiveTheReminder() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<Long> chosen = new ArrayList<>();
        ReminderDatePicker.show(activity, null, 0L, "REMIND_DATE_PICKER", null, t -> {
            chosen.add(t);
            return kotlin.Unit.INSTANCE;
        });

        DatePickerDialog dateDialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar target = Calendar.getInstance();
        target.add(Calendar.DAY_OF_MONTH, 3);
        dateDialog.getDatePicker().updateDate(target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH));
        dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        TimePickerDialog timeDialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        TimePicker timePicker = timeDialog.findViewById(android.R.id.content).getRootView().findViewById(
                activity.getResources().getIdentifier("timePicker", "id", "android"));
        timePicker.setHour(9);
        timePicker.setMinute(30);
        timeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, chosen.size());
        Calendar got = Calendar.getInstance();
        got.setTimeInMillis(chosen.get(0));
        assertEquals(target.get(Calendar.DAY_OF_YEAR), got.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, got.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, got.get(Calendar.MINUTE));
    }

    @Test
    public void clearTellsTheListener() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> cleared = new ArrayList<>();
        long remind = System.currentTimeMillis() + 86_400_000L;
        ReminderDatePicker.show(activity, null, remind, "REMIND_DATE_PICKER",
                (tag, result) -> {
                    cleared.add(tag);
                    assertNull(result);
                },
                t -> kotlin.Unit.INSTANCE);

        DatePickerDialog dateDialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dateDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("REMIND_DATE_PICKER"), cleared);
        assertTrue(ShadowDialog.getLatestDialog() == dateDialog);
    }
}
