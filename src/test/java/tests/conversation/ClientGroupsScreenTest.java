package tests.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.widget.MenuButton;

import app.api.ApiClient;
import app.api.LocalOrgConsole;
import app.api.LocalService;
import app.config.IdRes;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;

/**
 * Client groups from the app's start: the admin opens a service account's profile (the one
 * whose profile shows client groups) from a chat's member row, taps its client groups' Edit, ticks a client group and saves; the client is then a
 * member of that group.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ClientGroupsScreenTest {

    private static void tap(RecyclerView list, View row) {
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static MenuButton findSave(View v) {
        if (v instanceof MenuButton) return (MenuButton) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                MenuButton b = findSave(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void tickedGroupIsSavedForTheClient() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
        String bob = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "cy@example.com", "pw-c", "Cy", "C").isSuccess());
        String cy = client.getUserId();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        LocalOrgConsole.makeServiceAccount(LocalService.getInstance(), bob);
        String acme = client.send(new ApiRequest("CREATE_ORG_TEAM").addParam("name", "Acme clients").addParam("type", 20), null)
                .getData().getString("id");
        client.send(new ApiRequest("CREATE_ORG_TEAM").addParam("name", "Beta clients").addParam("type", 20), null);
        String board = tests.home.TimelineTabTest.createChat(client, "Onboarding");
        assertTrue(client.send(new ApiRequest("BOARD_INVITE").addParam("board_id", board).addParam("user_ids", java.util.Arrays.asList(bob, cy)), null).isSuccess());

        // the chat's settings, Bob's row: his profile shows his client groups with an Edit button
        com.belrazo.mepsdk.domain.OpenChatSetting.ChatSettingActivity settings = ChatSettingsFromTimelineTest.openSettings(client, "Onboarding");
        RecyclerView members = settings.findViewById(IdRes.members_list);
        View bobRow = null;
        for (int i = 0; i < members.getChildCount(); i++) {
            if (((android.widget.TextView) members.getChildAt(i).findViewById(IdRes.tv_title)).getText().toString().startsWith("Bob")) bobRow = members.getChildAt(i);
        }
        bobRow.performClick();
        Intent profileIntent = org.robolectric.Shadows.shadowOf(settings).getNextStartedActivity();
        android.app.Activity profile = Robolectric.buildActivity(com.belrazo.mepsdk.profile.ProfileDetailsActivity.class, profileIntent).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView groups = profile.findViewById(IdRes.client_groups_list);
        assertEquals(View.VISIBLE, groups.getVisibility());
        groups.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        groups.layout(0, 0, 480, 800);
        View edit = groups.findViewById(IdRes.button_edit_groups);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        Intent intent = org.robolectric.Shadows.shadowOf(profile).getNextStartedActivity();
        MXStackActivity activity = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        assertEquals("Client groups", activity.getSupportActionBar().getTitle().toString());
        ShadowLooper.idleMainLooper();

        RecyclerView list = activity.findViewById(IdRes.recycler_client_groups);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(((CheckedTextView) list.getChildAt(i)).getText().toString());
        assertEquals(List.of("Acme clients", "Beta clients"), rows);

        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        View save = findSave(activity.findViewById(IdRes.client_groups_toolbar)).findViewById(IdRes.btn_menu);
        assertTrue(!save.isEnabled());
        tap(list, list.getChildAt(0));
        assertTrue(((CheckedTextView) list.getChildAt(0)).isChecked());
        assertTrue(save.isEnabled());
        save.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of(bob), LocalService.getInstance().readProperty(client.getOrgId(), acme, "members"));
        assertTrue(activity.isFinishing());
    }
    /** A group's row on a client's profile opens the group's own profile. */
    @Test
    public void groupRowOpensTheGroup() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
        String bob = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "cy@example.com", "pw-c", "Cy", "C").isSuccess());
        String cy = client.getUserId();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        LocalOrgConsole.makeServiceAccount(LocalService.getInstance(), bob);
        String acme = client.send(new ApiRequest("CREATE_ORG_TEAM").addParam("name", "Acme clients").addParam("type", 20), null)
                .getData().getString("id");
        String beta = client.send(new ApiRequest("CREATE_ORG_TEAM").addParam("name", "Beta clients").addParam("type", 20), null)
                .getData().getString("id");
        assertTrue(client.send(new ApiRequest("GROUP_INVITE").addParam("team_id", acme).addParam("user_id", bob), null).isSuccess());
        String board = tests.home.TimelineTabTest.createChat(client, "Onboarding");
        assertTrue(client.send(new ApiRequest("BOARD_INVITE").addParam("board_id", board).addParam("user_ids", java.util.Arrays.asList(bob, cy)), null).isSuccess());

        com.belrazo.mepsdk.domain.OpenChatSetting.ChatSettingActivity settings = ChatSettingsFromTimelineTest.openSettings(client, "Onboarding");
        RecyclerView members = settings.findViewById(IdRes.members_list);
        for (int i = 0; i < members.getChildCount(); i++) {
            if (((android.widget.TextView) members.getChildAt(i).findViewById(IdRes.tv_title)).getText().toString().startsWith("Bob")) members.getChildAt(i).performClick();
        }
        Intent profileIntent = org.robolectric.Shadows.shadowOf(settings).getNextStartedActivity();
        android.app.Activity profile = Robolectric.buildActivity(com.belrazo.mepsdk.profile.ProfileDetailsActivity.class, profileIntent).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView groups = profile.findViewById(IdRes.client_groups_list);
        groups.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        groups.layout(0, 0, 480, 800);
        android.widget.TextView row = groups.getChildAt(1).findViewById(IdRes.profile_client_group_title);
        assertEquals("Acme clients", row.getText().toString());

        // Edit opens with Acme ticked; ticking Beta and saving puts Bob in Beta and lists both groups
        groups.findViewById(IdRes.button_edit_groups).performClick();
        MXStackActivity edit = Robolectric.buildActivity(MXStackActivity.class, org.robolectric.Shadows.shadowOf(profile).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = edit.findViewById(IdRes.recycler_client_groups);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertTrue(((CheckedTextView) list.getChildAt(0)).isChecked());
        edit.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        tap(list, list.getChildAt(1));
        findSave(edit.findViewById(IdRes.client_groups_toolbar)).findViewById(IdRes.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(bob), LocalService.getInstance().readProperty(client.getOrgId(), beta, "members"));
        groups.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        groups.layout(0, 0, 480, 800);
        assertEquals("Beta clients", ((android.widget.TextView) groups.getChildAt(2).findViewById(IdRes.profile_client_group_title)).getText().toString());

        groups.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Acme clients", ((android.widget.TextView) profile.findViewById(IdRes.tv_group_title)).getText().toString());
        tests.start.LaunchApp.screenshot(profile, "e2-client-group.png");
        RecyclerView people = profile.findViewById(IdRes.client_groups_profile_list);
        people.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        people.layout(0, 0, 480, 800);
        assertEquals("Clients (1)", ((android.widget.TextView) people.findViewById(IdRes.tv_header)).getText().toString());
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < people.getChildCount(); i++) {
            android.widget.TextView sub = people.getChildAt(i).findViewById(IdRes.tv_subtitle);
            if (sub != null) seen.add(((android.widget.TextView) people.getChildAt(i).findViewById(IdRes.tv_title)).getText() + ": " + sub.getText());
        }
        assertEquals(List.of("Bob B: Client"), seen);
    }
}
