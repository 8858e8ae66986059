package calendar;

import java.util.Date;
import java.util.List;

import app.flow2.ChatSearchRequest;
import app.model.UserBinder;
import app.mvp.BaseView;
import app.pdfform.DateHeader;
import app.pdfform.MeetItem;

/**
 * The screen a calendar presenter fills: day headers, meet rows and the meet actions' results.
 * A screen implements the callbacks it shows; the others are ignored.
 */
public interface CalendarView extends BaseView {
    default void setTitle(String title) {
    }

    default void onMeetsAdded(List<UserBinder> meets) {
    }

    default void onMeetsRemoved(List<UserBinder> meets) {
    }

    default void onMeetsUpdated(List<UserBinder> meets) {
    }

    default void onMeetChanged(UserBinder meet) {
    }

    default void onNoMorePreviousMeets() {
    }

    void onMeetReady(String sessionKey);

    default void onMeetUpdated(ChatSearchRequest request) {
    }

    default void onAudioCallJoined(UserBinder meet) {
    }

    void onMeetNotFound();

    default void showStartingMeet() {
    }

    default void refresh() {
    }

    default void setDateHeaders(List<DateHeader> headers, int position) {
    }

    default void setMeetItems(List<MeetItem> items, int position) {
    }

    default void prependDateHeaders(List<DateHeader> headers, int position) {
    }

    default void prependMeetItems(List<MeetItem> items, int position) {
    }

    default void scrollToDate(Date date) {
    }

    default void updateBoards(List<UserBinder> boards) {
    }

    default void addBoards(List<UserBinder> boards) {
    }

    default void removeBoards(List<UserBinder> boards) {
    }

    default void hideLoading() {
    }
}
