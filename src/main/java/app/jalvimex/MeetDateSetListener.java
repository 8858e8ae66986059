package app.jalvimex;

import android.os.Build;
import android.text.format.DateUtils;

import app.dateformat.DateFormatter;
import app.config.ColorRes;
import app.util.TimeSetProxy;

import com.belrazo.binder.ui.util.AndroidUtils;

import color.ColorUtils2;

import com.wdullaer.materialdatetimepicker.date.d_2;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.Date;

/**
 * Meet Edit 开始日期设置监听器
 */
class MeetDateSetListener implements d_2.b_2 {
    final JalviMexEditFragment fragment;
    final Calendar calendar;

    MeetDateSetListener(JalviMexEditFragment fragment, Calendar calendar) {
        this.fragment = fragment;
        this.calendar = calendar;
    }

    @Override
    public void ce(d_2 view, int year, int month, int dayOfMonth) {
        // Sets the date on the shared calendar and keeps its hour and minute as the starting point
        // for the time picker.
        calendar.set(year, month, dayOfMonth);
        TimePickerDialog pickerDialog = TimePickerDialog.Yi(
            (TimePickerDialog.OnTimeSetListener) TimeSetProxy.create(new MeetTimeSetListener(this)),
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            false);
        pickerDialog.Hi(false);
        pickerDialog.oj(1, 5);
        Calendar minTime = Calendar.getInstance(fragment.timeZone.getTimeZone());
        Date minDate = DateFormatter.roundToNextSlot(minTime.getTime());
        minTime.setTime(minDate);

        // For today, the picker gets the current time in the meet zone, rounded to the next slot.
        // Any other day gets 00:00:00.
        if (DateUtils.isToday(calendar.getTimeInMillis())) {
            pickerDialog.ij(
                minTime.get(Calendar.HOUR_OF_DAY),
                minTime.get(Calendar.MINUTE),
                minTime.get(Calendar.SECOND));
        } else {
            pickerDialog.ij(0, 0, 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            pickerDialog.nj(AndroidUtils.isDarkMode(fragment.getContext()));
        }
        pickerDialog.cj(ColorUtils2.getColor(fragment.getContext(), ColorRes.theme_accent, 0));
        AndroidUtils.showTimePicker(fragment, pickerDialog, "Timepickerdialog");
    }

    @Override
    public void Ab(d_2 view, Calendar newCalendar) {
    }
}
