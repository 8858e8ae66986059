package login;

import android.text.TextUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;

import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.model.Room;
import app.model.UserBinder;

/**
 * Finds a meeting by its session key (checking its password when one is given) and joins it as
 * typed on the join screen; each outcome goes to the view.
 */
class JoinPresenterImpl implements JoinPresenter {
    private JoinView view;

    @Override
    public void attachView(JoinView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void loadMeeting(String sessionKey, String password) {
        SessionManager.getInstance().fetchBinder(sessionKey, new ResultCallback<Room>() {
            @Override
            public void onSuccess(Room room) {
                if (view == null) {
                    return;
                }
                if (password != null && room.isAnyPasswordProtected() && !TextUtils.equals(password, room.getPassword())) {
                    view.showWrongPassword();
                    return;
                }
                UserBinder meet = room.getUserBoard();
                view.onMeetingLoaded(meet);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.showJoinError(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void joinMeeting(String email, String name, String password, String sessionKey) {
        LiveMeetManager.getInstance().joinMeet(sessionKey, new LiveMeetManager.MeetJoinCallback() {
            @Override
            public void onJoined(String key) {
                if (view != null) {
                    view.finishActivity();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view == null) {
                    return;
                }
                if (errorCode == 403) {
                    view.showWrongPassword();
                } else if (errorCode == 423) {
                    view.showMeetingLocked();
                } else if (errorCode == 429) {
                    view.showParticipantLimitError();
                } else {
                    view.onJoinError(errorCode);
                }
            }
        });
    }
}
