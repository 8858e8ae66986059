package tests.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import com.belrazo.mepsdk.chat.DuplicateConversationActivity;

import app.api.ApiClient;
import app.config.IdRes;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * Duplicate a conversation: the settings' Duplicate button opens the screen with the
 * conversation under "user_binder"; it starts from its name, and the name typed in becomes a
 * new conversation of the user, beside the original.
 */
@RunWith(RobolectricTestRunner.class)
public class DuplicateConversationTest {

    private static List<String> boardNames(ApiClient client) {
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setObjectId(client.getUserId());
        req.addParam("property", "boards");
        ApiResponse resp = client.send(req, null);
        List<String> names = new ArrayList<>();
        for (ResponseData d : resp.getData().getList("boards")) {
            names.add(String.valueOf(app.api.LocalService.getInstance().readProperty(d.getString("board_id"), "", "name")));
        }
        return names;
    }

    @Test
    public void typedNameBecomesACopyOfTheConversation() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        tests.home.TimelineTabTest.createChat(client, "Plans");
        com.belrazo.mepsdk.domain.OpenChatSetting.ChatSettingActivity settings =
                ChatSettingsFromTimelineTest.openSettings(client, "Plans");
        settings.findViewById(IdRes.btn_duplicate).performClick();
        Intent intent = org.robolectric.Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(DuplicateConversationActivity.class.getName(), intent.getComponent().getClassName());

        // the title bar's back arrow leaves the screen
        DuplicateConversationActivity left = Robolectric.buildActivity(DuplicateConversationActivity.class, intent).setup().get();
        tests.chat.ChatTabTest.upButton(left.getWindow().getDecorView()).performClick();
        assertTrue(left.isFinishing());

        DuplicateConversationActivity activity =
                Robolectric.buildActivity(DuplicateConversationActivity.class, intent).setup().get();
        EditText name = activity.findViewById(IdRes.duplicate_name);
        assertEquals("Plans", name.getText().toString());
        name.setText("Plans for May");
        activity.findViewById(IdRes.duplicate_button).performClick();
        ShadowLooper.idleMainLooper();

        List<String> names = boardNames(client);
        assertTrue(names.toString(), names.contains("Plans") && names.contains("Plans for May"));
        assertTrue(activity.isFinishing());
    }
}
