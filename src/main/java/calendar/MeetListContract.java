package calendar;

import java.util.Date;

import app.flow2.ChatSearchRequest;
import app.model.UserBinder;
import app.mvp.Presenter;

/** The calendar meet-list presenter as its screens drive it. */
public interface MeetListContract extends Presenter<CalendarView, Void> {
    Date getCurrentDate();

    void getTitle();

    void onDateChanged(Date date);

    void loadFirstPage();

    void loadPreviousMeets(boolean fromCache);

    long getRangeEnd();

    void startMeet(UserBinder meet, boolean audioOnly);

    void joinMeet(UserBinder meet);

    void updateMeetRecord(UserBinder meet, ChatSearchRequest request);

    void joinAudioCall(UserBinder meet);

    boolean hasMore();

    void archiveMeet(UserBinder meet);

    void startRefreshTimer();

    void stopRefreshTimer();
}
