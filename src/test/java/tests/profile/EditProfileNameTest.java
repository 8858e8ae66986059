package tests.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.meet.SessionManager;
import app.model.Account2;
import profile.edit.ProfileEditView;
import profile.edit.ProfilePresenter;

/** My profile's name is edited through the profile editor's presenter and reads back. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileNameTest {

    @Test
    public void changedNameIsSavedSplitAndReadBack() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        final StringBuilder events = new StringBuilder();
        ProfilePresenter presenter = new ProfilePresenter();
        presenter.attachView(new ProfileEditView() {
            @Override
            public void showProfile(Account2 user) {
                events.append("show:").append(user.getEmail()).append(';');
            }

            @Override
            public void showProgress() {
                events.append("progress;");
            }

            @Override
            public void hideProgress() {
                events.append("hide;");
            }

            @Override
            public void onFinish() {
                events.append("finish;");
            }

            @Override
            public void showError(int errorCode) {
                events.append("error:").append(errorCode).append(';');
            }
        });
        presenter.saveProfile("Ann Marie Lee", "ann@example.com", null, null, null);

        assertEquals("show:ann@example.com;progress;hide;finish;", events.toString());
        Account2 me = SessionManager.getInstance().getConfig();
        assertEquals("Ann Marie Lee", me.getName());
        assertEquals("ann@example.com", me.getEmail());
        assertEquals(me.getName(), me.getFirstName() + " " + me.getLastName());
    }
}
