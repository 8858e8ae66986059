/*
 * Applies the picked start time, then shifts the end by the kept duration so that the meet's
 * length does not change.
 */
package app.jalvimex;

import java.util.Calendar;
import java.util.Date;

import uiutil.DayUtils;
import app.util.TimeSetProxy;

/**
 * Meet Edit 开始时间设置监听器
 */
class MeetTimeSetListener implements TimeSetProxy.TimeSetCallback2 {
    final MeetDateSetListener dateListener;

    MeetTimeSetListener(MeetDateSetListener dateListener) {
        this.dateListener = dateListener;
    }

    @Override
    public void onTimeSet(int hourOfDay, int minute, int second) {
        dateListener.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        dateListener.calendar.set(Calendar.MINUTE, minute);
        // The old start is read before it is overwritten, so the day comparison below can see
        // whether the date moved.
        long startTimeMillis = dateListener.fragment.meetInfo.getStartDate().getTime();
        dateListener.fragment.setMeetStartTime(dateListener.calendar.getTimeInMillis());
        if (dateListener.fragment.meetInfo != null) {
            dateListener.fragment.meetInfo.setStartDate(dateListener.calendar.getTime());
        }
        // For example, a 3,600,000 ms duration and a new 14:00 start give a 15:00 end.
        long endTimeMillis = dateListener.calendar.getTimeInMillis() + dateListener.fragment.meetDurationMillis;
        dateListener.fragment.setMeetEndTime(endTimeMillis);
        if (dateListener.fragment.meetInfo != null) {
            dateListener.fragment.meetInfo.setEndDate(new Date(endTimeMillis));
        }

        // Only a change of calendar day updates the repeat start; moving within the same day
        // leaves it as it is.
        if (!DayUtils.isSameDay(
            dateListener.fragment.meetInfo.getStartDate().getTime(),
            startTimeMillis)) {
            dateListener.fragment.refreshRepeatAfterTimeChange();
        }
    }
}
