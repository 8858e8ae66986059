/*
 * Continues picking the start after a date is chosen: it stores the date in the shared calendar
 * and opens a time picker. The time picker's callback, MeetTimeSetListener, reads that calendar
 * back through this listener.
 */
package app.jalvimex;

import android.os.Build;

import app.dateformat.DateFormatter;
import app.config.ColorRes;
import app.util.TimeSetProxy;

import com.belrazo.binder.ui.util.AndroidUtils;

import color.ColorUtils2;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.Date;

/**
 * Meet Edit 开始日期设置监听器
 */
class MeetDateSetListener implements DatePickerDialog.OnDateSetListener {
    /**
     * Shared with MeetTimeSetListener, which sets its time and copies it to the fragment.
     */
    final JalviMexEditFragment fragment;
    final Calendar calendar;

    MeetDateSetListener(JalviMexEditFragment fragment, Calendar calendar) {
        this.fragment = fragment;
        this.calendar = calendar;
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int dayOfMonth) {
        // Only the year, month and day change; the hour and minute of the rounded start remain as
        // the time picker's initial value.
        calendar.set(year, month, dayOfMonth);
        TimePickerDialog pickerDialog = TimePickerDialog.newInstance(
            (TimePickerDialog.OnTimeSetListener) TimeSetProxy.create(new MeetTimeSetListener(this)),
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            false);
        pickerDialog.enableSeconds(false);
        // Hours step by 1 and minutes by 5.
        pickerDialog.setTimeInterval(1, 5);
        Calendar now = Calendar.getInstance(fragment.timeZone.getTimeZone());
        Calendar minTime = Calendar.getInstance(fragment.timeZone.getTimeZone());
        Date minDate = DateFormatter.roundToNextSlot(minTime.getTime());
        minTime.setTime(minDate);

        // On today's date in the meet's zone, times before the next slot after now are blocked;
        // any other day allows any time from midnight.
        if (calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR)
            && calendar.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            pickerDialog.setMinTime(
                minTime.get(Calendar.HOUR_OF_DAY),
                minTime.get(Calendar.MINUTE),
                minTime.get(Calendar.SECOND));
        } else {
            pickerDialog.setMinTime(0, 0, 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            pickerDialog.setThemeDark(AndroidUtils.isDarkMode(fragment.getContext()));
        }
        pickerDialog.setAccentColor(ColorUtils2.getColor(fragment.getContext(), ColorRes.theme_accent, 0));
        AndroidUtils.showTimePicker(fragment, pickerDialog, "Timepickerdialog");
    }

    
    public void Ab(DatePickerDialog view, Calendar newCalendar) {
    }
}
