package app.chatsearch;

import android.os.Bundle;

import java.util.ArrayList;

import app.core.AppContext;
import app.launch.MeetLauncher;
import call.MeetCallRequest;
import media.MediaInfo;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.meet.LiveMeetActivity;

import app.mvp.BaseView;
import com.belrazo.mepsdk.timeline.MeetWrapper;

/** The timeline screen as its presenter drives it: list states, today's meets, messages. */
public interface TimelineView extends BaseView, ModeDataListener {
    void onTipShown(String line);

    void showMeets(ArrayList<MeetWrapper> items);

    void onDataUpdated(BaseSearchState state, boolean dataReady);

    void showMessage(int msgRes);

    void showErrorDialog(String message);

    void onTitleClicked(String launch);

    void openItem(MediaInfo item, Bundle argument);

    /** The meet was started or joined: its live screen comes up. */
    default void openMeet(String sessionKey) {
        MeetLauncher.getInstance().showMeet();
    }

    /** A meet's audio call was joined: the live screen comes up with the call's details. */
    default void showAudioCall(MeetCallRequest request, Bundle args) {
        BinderNavigator.open(AppContext.getContext(), LiveMeetActivity.class, args);
    }

    default void showMessage(String message) {
        showErrorDialog(message);
    }

    @Override
    default void onModeDataUpdated(BaseSearchState state, boolean reserveSelectedData) {
        onDataUpdated(state, reserveSelectedData);
    }

    default void showError(String message) {
        showErrorDialog(message);
    }

    default void showToast(int msgRes) {
        showMessage(msgRes);
    }
}
