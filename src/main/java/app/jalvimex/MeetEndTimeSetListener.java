/*
 * Applies the picked end time to the end-date calendar, shows it, and stores the new end and
 * duration in the fragment.
 */
package app.jalvimex;

import java.util.Calendar;

import app.util.TimeSetProxy;

/**
 * Meet Edit 结束时间设置监听器
 */
class MeetEndTimeSetListener implements TimeSetProxy.TimeSetCallback2 {
    final MeetEndDateSetListener endDateListener;

    MeetEndTimeSetListener(MeetEndDateSetListener endDateListener) {
        this.endDateListener = endDateListener;
    }

    @Override
    public void onTimeSet(int hourOfDay, int minute, int second) {
        endDateListener.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        endDateListener.calendar.set(Calendar.MINUTE, minute);
        endDateListener.fragment.setMeetEndTime(endDateListener.calendar.getTimeInMillis());
        if (endDateListener.fragment.meetInfo != null) {
            // Recomputes the duration so that a later start change keeps this length; for example,
            // a 09:00 start and an 11:30 end give 9,000,000 ms.
            endDateListener.fragment.meetDurationMillis = endDateListener.calendar.getTimeInMillis() - endDateListener.fragment.meetInfo.getStartDate().getTime();
            endDateListener.fragment.meetInfo.setEndDate(endDateListener.calendar.getTime());
        }
    }
}
