/*
 * Holds the signed-in account, read once from the session manager at construction, shows it when a
 * view attaches, and saves edits through up to two asynchronous session calls that share one
 * callback. pendingSaves counts the calls still outstanding: each success decrements it and the
 * view finishes when it reaches zero. An error hides progress and shows the error code without
 * changing the count. The view reference is cleared on detach or release, so callbacks that arrive
 * later skip all view calls.
 */
package profile.edit;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model.Account2;

import app.meet.ResultCallback;
import app.meet.SessionController;
import app.meet.SessionManager;

import app.util.UserNameUtil;

public final class ProfilePresenter implements ProfileEditPresenter {
    private static final String TAG = "k";
    private final SessionController userService;
    private final Account2 currentUser;
    private ProfileEditView view;
    /**
     * Outstanding save calls, reset to 0 at the start of every saveProfile.
     */
    private int pendingSaves = 0;
    private final ResultCallback<Void> saveCallback = new ResultCallback<>() {
        @Override
        public void onSuccess(Void unused) {
            // For example, with a changed name and a non-empty avatar path the count starts at 2;
            // the first success leaves 1 and does nothing, and the second reaches 0 and finishes
            // the view.
            if (--pendingSaves <= 0) {
                if (view != null) {
                    view.hideProgress();
                    view.onFinish();
                }
            }
        }

        @Override
        public void onError3(int code, String msg) {
            Log.e(TAG, "save failed, code={}, msg={}", code, msg);
            if (view != null) {
                view.hideProgress();
                view.showError(code);
            }
        }
    };


    public ProfilePresenter() {
        userService = SessionManager.getInstance();
        currentUser = userService.getConfig();
    }

    @Override
    public void attachView(ProfileEditView chatItemView) {
        view = chatItemView;
        //Show current user's profile by default
        chatItemView.showProfile(currentUser);
    }

    /**
     * The street, city and state parameters receive the fragment's small, medium and large avatar
     * paths.
     */
    @Override
    public void saveProfile(String name, String email, String street, String city, String state) {
        boolean changed = false;
        boolean pendingUpdates = false;
        String firstName = null;
        String lastName = null;
        pendingSaves = 0;
        // An unchanged or null name is passed on as null, with firstName and lastName left null as
        // well.
        if (name != null && !name.equals(currentUser.getName())) {
            // Update name
            firstName = UserNameUtil.getFirstName(name);
            lastName = UserNameUtil.getLastName(name);
            changed = true;
        } else {
            name = null;
        }
        String userEmail = currentUser.getEmail();
        // email must be non-null here; when it matches the stored one it is sent as null.
        if (!email.equals(userEmail)) {
            // Update email address
            changed = true;
        } else {
            email = null;
        }
        if (!TextUtils.isEmpty(street)
                || !TextUtils.isEmpty(city)
                || !TextUtils.isEmpty(state)) {
            pendingUpdates = true;
        }

        if (changed) {
            pendingSaves++;
        }
        if (pendingUpdates) {
            pendingSaves++;
        }
        // When there is nothing to save, the view finishes at once and no progress is shown.
        if (pendingSaves == 0) {
            view.onFinish();
            return;
        }
        view.showProgress();
        if (changed) {
            userService.updateEntry(name, firstName, lastName, email, null, null, saveCallback);
        }
        if (pendingUpdates) {
            userService.addItem(street, city, state, saveCallback);
        }
    }

    @Override
    public Account2 getUser() {
        return currentUser;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void release() {
        view = null;
    }
}
