package login;

import android.text.TextUtils;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;

import app.config.AppServices;
import app.core.AppContext;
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
                if (TextUtils.isEmpty(meet.getId())) {
                    // a guest holds no entry of the meet: the meet board itself
                    meet = new UserBinder();
                    meet.setBinderId(room.getBinderId());
                }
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

    /** A signed-in user joins as themself; a guest under the name and email typed. */
    @Override
    public void joinMeeting(String email, String name, String password, String sessionKey) {
        LiveMeetManager.MeetJoinCallback callback = new LiveMeetManager.MeetJoinCallback() {
            @Override
            public void onJoined(String key) {
                if (view != null) {
                    // in the meet: its screen opens in place of the join form
                    BinderNavigator.startCall(AppContext.getContext(), key, null);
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
        };
        if (AppServices.isLoggedIn()) {
            LiveMeetManager.getInstance().joinMeet(sessionKey, callback);
        } else {
            LiveMeetManager.getInstance().joinSessionAsAnonymousForApp(sessionKey, name, email, password, callback);
        }
    }
}
