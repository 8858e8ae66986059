package app.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import app.api.ApiClient;
import app.model.UserBinder;
import app.protocol.ApiRequest;

/**
 * The limits the app checks uploads and invitations against (UserCapRepository): the user's own
 * caps as set, and what the user has uploaded this month, counted from the files the user added.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCapsTest {

    @Test
    public void capsCarryTheLimitsAndThisMonthsUploads() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        ApiRequest limits = new ApiRequest("UPDATE_USER");
        limits.addParam("user_cap", Collections.singletonMap("client_max_body_size", 5000L));
        assertTrue(client.send(limits, null).isSuccess());

        UserBinder[] made = new UserBinder[1];
        BinderService.getInstance().makeUserBindersInteractor().createBinder3("Uploads", false, false, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                made[0] = binder;
            }
        });
        for (long size : new long[]{300, 1200}) {
            ApiRequest upload = new ApiRequest("UPLOAD_FILE");
            upload.setBinderId(made[0].getBoardId());
            upload.addParam("name", "f" + size);
            upload.addParam("content", new String(new char[(int) size]).replace('\0', 'x'));
            assertTrue(client.send(upload, null).isSuccess());
        }

        SettingsStore caps = UserCapRepository.getInstance();
        caps.refreshSettings(null);
        assertEquals(5000L, caps.getLong(1, "client_max_body_size", -1));
        assertEquals(1500L, caps.getLong(1, "monthly_upload_current", -1));
    }
}
