package parth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.config.IdRes;
import app.integration.client.AccessTokenProvider;
import app.integration.server.ZoomServer;
import app.meet.ServiceTestAccounts;
import com.belrazo.binder.ui.common.BinderNavigator;
import zoom.ZoomAuth;

/** J2 (Zoom): the instant Zoom call; scheduling is in partg2.ProjectMeetScheduleTest. */
@RunWith(RobolectricTestRunner.class)
public class ZoomInstantCallTest {

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** J2 (Zoom): the instant Zoom call makes a one-hour meeting now on Zoom and opens its join URL. */
    @Test
    public void instantZoomCallOpensTheJoinUrl() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        ZoomServer zoom = ZoomServer.start();
        String savedUrl = AccessTokenProvider.getBaseUrl();
        try {
            AccessTokenProvider.setBaseUrl(zoom.baseUrl());
            String token = zoom.authorize("ann@example.com", true, false, "none");
            Bundle args = new Bundle();
            args.putParcelable("client_token", new ZoomAuth.ZoomClientToken("zoom-client-1", token));
            BinderNavigator.startZoomMeet(RuntimeEnvironment.getApplication(), args);
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(
                    BinderNavigator.getActivityClass(BinderNavigator.TYPE_STACK), next).setup().get();
            ShadowLooper.idleMainLooper();
            androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(IdRes.tool_bar);
            ((Button) toolbar.getMenu().findItem(IdRes.menu_item_btn).getActionView().findViewById(IdRes.btn_go)).performClick();
            waitFor(activity::isFinishing);

            assertEquals(1, zoom.meetingIds().size());
            JSONObject made = zoom.meeting(zoom.meetingIds().get(0));
            assertEquals(1, made.getInt("type"));
            assertEquals(60, made.getInt("duration"));
            assertTrue(made.getString("topic"), made.getString("topic").contains("Ann"));
            assertTrue(activity.isFinishing());
            Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull(opened);
            assertEquals(made.getString("join_url"), opened.getDataString());
        } finally {
            AccessTokenProvider.setBaseUrl(savedUrl);
            zoom.stop();
        }
    }
}
