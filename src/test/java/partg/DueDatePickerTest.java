package partg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import datepicker.DueDatePicker;

/** G1.2: the due date of a new action is the day picked, and Clear takes the due date away. */
@RunWith(RobolectricTestRunner.class)
public class DueDatePickerTest {

    private final List<int[]> picked = new ArrayList<>();
    private final List<Boolean> selected = new ArrayList<>();

    private DatePickerDialog show(Calendar due) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        return new DueDatePicker.Builder(activity)
                .setSelectedDate(due)
                .setPositiveButton("OK", null)
                .setNegativeButton("CANCEL", null)
                .setNeutralButton("CLEAR", null)
                .setOnDateSetListener((year, month, day, dateSelected) -> {
                    picked.add(new int[]{year, month, day});
                    selected.add(dateSelected);
                })
                .show();
    }

    @Test
    public void okGivesThePickedDay() {
        Calendar due = Calendar.getInstance();
        due.set(2031, Calendar.MARCH, 14);
        DatePickerDialog dialog = show(due);
        dialog.getDatePicker().updateDate(2031, Calendar.APRIL, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, picked.size());
        assertTrue(selected.get(0));
        assertEquals(2031, picked.get(0)[0]);
        assertEquals(Calendar.APRIL, picked.get(0)[1]);
        assertEquals(2, picked.get(0)[2]);
    }

    @Test
    public void clearSaysNoDateWasSelected() {
        DatePickerDialog dialog = show(Calendar.getInstance());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, selected.size());
        assertFalse(selected.get(0));
    }

    @Test
    public void cancelLeavesTheDueDateAlone() {
        DatePickerDialog dialog = show(Calendar.getInstance());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(selected.isEmpty());
    }
}
