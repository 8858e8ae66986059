package chatsearch;

import app.chatsearch.SearchFilterData;
import app.chatsearch.TimelineView;
import app.model.UserBinder;
import com.belrazo.mepsdk.timeline.ChatWrapper;
import com.belrazo.mepsdk.timeline.MeetWrapper;

/** What the timeline screen asks of its presenter: list mode, filter and search, meets, chats. */
public interface ChatListPresenter {
    void attachView(TimelineView view);

    void detach();

    void destroy();

    void setVisible(boolean visible);

    int getMode();

    void setMode(int mode);

    SearchFilterData getFilter();

    void setFilter(SearchFilterData filter);

    void search(String keyword, boolean loadMore);

    void joinMeet(UserBinder binder);

    void startScheduledMeet(UserBinder binder);

    void startMeet(MeetWrapper meet);

    void acceptMeet(MeetWrapper meet);

    void declineMeet(MeetWrapper meet);

    void updateMeetTime(MeetWrapper meet, long time);

    void leaveMeet(MeetWrapper meet);

    void clearUnread(ChatWrapper chat);

    default void detachView() {
        detach();
    }

    default void joinScheduledMeet(UserBinder binder) {
        startScheduledMeet(binder);
    }

    default void remindMeet(MeetWrapper meet, long when) {
        updateMeetTime(meet, when);
    }

    default void dismissMeet(MeetWrapper meet) {
        leaveMeet(meet);
    }

    default void onChatActionClicked(ChatWrapper chat) {
        clearUnread(chat);
    }
}
