package tests.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import app.api.ApiClient;
import app.api.LocalOrgConsole;
import app.api.LocalService;
import app.config.IdRes;
import app.integration.client.AccessTokenProvider;
import app.integration.server.ZoomServer;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import tests.start.LaunchApp;
import tests.home.TimelineTabTest;
import tests.flows.ProjectMeetScheduleTest;

/** Zoom: the instant Zoom call from a contact's profile; scheduling is in tests.flows.ProjectMeetScheduleTest. */
@RunWith(RobolectricTestRunner.class)
public class ZoomInstantCallTest {

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Zoom: in an org that meets on Zoom, Ann (her Zoom account linked) opens Bo's profile from
     * their chat's members and taps Meet, then Call: a one-hour meeting now is made on Zoom and its
     * join URL opens.
     */
    @Test
    public void meetFromAProfileMakesAZoomCallAndOpensItsJoinUrl() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(TimelineTabTest.createChat(client, "Plan"));
        invite.addParam("user_ids", Arrays.asList(bo));
        assertTrue(client.send(invite, null).isSuccess());
        LocalOrgConsole.setOrgSettings(LocalService.getInstance(), client.getUserId(), new JSONObject()
                .put("meet_enabled", false).put("server_config", new JSONObject().put("meet_service_type", "SERVICE_ZOOM")));
        ZoomServer zoom = ZoomServer.start();
        String savedUrl = AccessTokenProvider.getBaseUrl();
        try {
            AccessTokenProvider.setBaseUrl(zoom.baseUrl());
            MainActivity main = (MainActivity) LaunchApp.launch();
            ProjectMeetScheduleTest.linkZoom(main);
            TimelineTabTest.row(main, "Plan").performLongClick();
            ShadowLooper.idleMainLooper();
            FragmentActivity settings = Robolectric.buildActivity(OpenChatSetting.ChatSettingActivity.class,
                    Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
            ShadowLooper.idleMainLooper();
            View root = settings.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 4000);
            RecyclerView members = settings.findViewById(IdRes.members_list);
            for (int i = 0; i < members.getChildCount(); i++) {
                if (((TextView) members.getChildAt(i).findViewById(IdRes.tv_title)).getText().toString().startsWith("Bo")) {
                    members.getChildAt(i).performClick();
                }
            }
            FragmentActivity profile = Robolectric.buildActivity(ProfileDetailsActivity.class,
                    Shadows.shadowOf(settings).getNextStartedActivity()).setup().get();
            ShadowLooper.idleMainLooper();
            profile.findViewById(IdRes.profile_meet).performClick();
            ShadowLooper.idleMainLooper();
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
