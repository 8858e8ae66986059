package tests.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tests.start.LaunchApp.findList;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.talmelor.summitven.R;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import tests.home.TimelineTabTest;

/**
 * Reassign a member from the app's start: in the settings of a chat the owner opens a
 * member's menu, taps Reassign, picks another member in the chooser and taps its Reassign; the
 * member's to-dos now go to the one picked.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ReassignChooserScreenTest {

    @Test
    public void ownerReassignsAMembersTodosToAnother() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "zoe@example.com", "pw-z", "Zoe", "Z").isSuccess());
        String zoe = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
        String bob = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        String board = TimelineTabTest.createChat(client, "Deal");
        assertTrue(client.send(new ApiRequest("BOARD_INVITE").addParam("board_id", board).addParam("user_ids", Arrays.asList(zoe, bob)), null).isSuccess());
        String todo = client.send(new ApiRequest("CREATE_TODO").addParam("board_id", board).addParam("name", "Sign lease")
                .addParam("assignee", bob), null).getData().getString("id");

        OpenChatSetting.ChatSettingActivity settings = ChatSettingsFromTimelineTest.openSettings(client, "Deal");
        RecyclerView members = settings.findViewById(R.id.members_list);
        View bobRow = null;
        for (int i = 0; i < members.getChildCount(); i++) {
            if (((TextView) members.getChildAt(i).findViewById(R.id.tv_title)).getText().toString().startsWith("Bob")) bobRow = members.getChildAt(i);
        }
        assertNotNull(bobRow);
        bobRow.findViewById(R.id.iv_more).performClick();
        ShadowLooper.idleMainLooper();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        int reassign = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (settings.getString(R.string.member_action_reassign).equals(String.valueOf(items.getAdapter().getItem(i)))) reassign = i;
        }
        assertTrue("menu has Reassign", reassign >= 0);
        items.performItemClick(null, reassign, items.getAdapter().getItemId(reassign));
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult chooserIntent = Shadows.shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(ReassignMemberActivity.class.getName(), chooserIntent.intent.getComponent().getClassName());
        ReassignMemberActivity chooser = Robolectric.buildActivity(ReassignMemberActivity.class, chooserIntent.intent).setup().get();
        RecyclerView list = chooser.findViewById(R.id.recyclerView);
        for (int i = 0; i < 20 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 2); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        // a row each for the others (Bob's work is the one handed on)
        assertEquals(2, list.getChildCount());
        View zoeRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString().startsWith("Zoe")) zoeRow = list.getChildAt(i);
        }
        assertNotNull(zoeRow);
        zoeRow.performClick();
        ShadowLooper.idleMainLooper();
        tests.start.LaunchApp.screenshot(chooser, "e2-reassign-chooser.png");
        ShadowActivity picked = Shadows.shadowOf(chooser);
        // Reassign is on and drawn in a visible colour
        android.view.MenuItem item = picked.getOptionsMenu().findItem(12);
        assertTrue(item.isEnabled());
        assertTrue(android.graphics.Color.alpha(((android.text.Spanned) item.getTitle()).getSpans(0, 1,
                android.text.style.ForegroundColorSpan.class)[0].getForegroundColor()) > 0);
        assertTrue(picked.clickMenuItem(12));
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, picked.getResultCode());

        Shadows.shadowOf(settings).receiveResult(chooserIntent.intent, picked.getResultCode(), picked.getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(zoe, app.api.LocalService.getInstance().readProperty(board, todo, "assignee"));
    }
}
