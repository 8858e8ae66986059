/*
 * Continues picking the end after a date is chosen: it stores the date in the calendar built from
 * the current end and opens a time picker handled by MeetEndTimeSetListener.
 */
package app.jalvimex;

import android.os.Build;

import app.config.ColorRes;
import uiutil.DayUtils;
import app.util.TimeSetProxy;

import com.belrazo.binder.ui.util.AndroidUtils;

import color.ColorUtils2;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

/**
 * Meet Edit 结束日期设置监听器
 */
class MeetEndDateSetListener implements DatePickerDialog.OnDateSetListener {
    final  JalviMexEditFragment fragment;
    final Calendar calendar;

    MeetEndDateSetListener(JalviMexEditFragment fragment, Calendar calendar) {
        this.fragment = fragment;
        this.calendar = calendar;
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int dayOfMonth) {
        calendar.set(year, month, dayOfMonth);

        TimePickerDialog pickerDialog = TimePickerDialog.newInstance(
            (TimePickerDialog.OnTimeSetListener) TimeSetProxy.create(new MeetEndTimeSetListener(this)),
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            false);
        pickerDialog.enableSeconds(false);
        // Hours step by 1 and minutes by 5, the same as for the start picker.
        pickerDialog.setTimeInterval(1, 5);
        Calendar startDateCalendar = Calendar.getInstance(fragment.timeZone.getTimeZone());
        startDateCalendar.setTimeInMillis(fragment.meetInfo.getStartDate().getTime());
        // When the end falls on the start's day, the picker cannot go below the start time; any
        // other day allows times from midnight.
        if (DayUtils.isSameDay(fragment.meetInfo.getStartDate().getTime(), calendar.getTimeInMillis())) {
            pickerDialog.setMinTime(
                startDateCalendar.get(Calendar.HOUR_OF_DAY),
                startDateCalendar.get(Calendar.MINUTE),
                startDateCalendar.get(Calendar.SECOND));
        } else {
            pickerDialog.setMinTime(0, 0, 0);
        }
        pickerDialog.setAccentColor(ColorUtils2.getColor(fragment.getContext(), ColorRes.theme_accent, 0));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            pickerDialog.setThemeDark(AndroidUtils.isDarkMode(fragment.getContext()));
        }
        AndroidUtils.showTimePicker(fragment, pickerDialog, "Timepickerdialog");

    }

    
    public void Ab(DatePickerDialog view, Calendar newCalendar) {
    }
}
