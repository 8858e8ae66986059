package parte2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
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
import partd.TimelineTabTest;

/**
 * E2.5 (reassign a member) from the app's start: in the settings of a chat the owner opens a
 * member's menu, taps Reassign, picks another member in the chooser and taps its Reassign; the
 * member's to-dos now go to the one picked.
 */
@RunWith(RobolectricTestRunner.class)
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
        ListView items = ChatSettingsFromTimelineTest.findList(popup.getContentView());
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
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View zoeRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (textOf(list.getChildAt(i)).contains("Zoe")) zoeRow = list.getChildAt(i);
        }
        assertNotNull(zoeRow);
        zoeRow.performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity picked = Shadows.shadowOf(chooser);
        assertTrue(picked.clickMenuItem(12));
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, picked.getResultCode());

        Shadows.shadowOf(settings).receiveResult(chooserIntent.intent, picked.getResultCode(), picked.getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(zoe, client.getTransport().readProperty(board, todo, "assignee"));
    }

    private static String textOf(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.append(textOf(group.getChildAt(i))).append(' ');
        }
        return out.toString();
    }
}
