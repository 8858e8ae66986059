package partf;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.domain.OpenChat;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import partd.TimelineTabTest;

/** F2: the files tab's "from a conversation" copies the files picked in another chat into this one. */
@RunWith(RobolectricTestRunner.class)
public class ImportFromChatTest {

    private static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void pickedFilesOfAnotherChatAreCopiedIn() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "im@example.com", "pw", "Im", "A").isSuccess());
        String source = TimelineTabTest.createChat(client, "Specs");
        PageScreen.upload(client, source, "spec.txt", "walls");
        String target = TimelineTabTest.createChat(client, "Build");

        importInto("Build", "Specs", "spec.txt");
        assertTrue(exists(client, target, "spec.txt"));
    }

    /** A file named as one the chat already holds comes in under a name apart. */
    @Test
    public void aFileOfATakenNameIsCopiedInUnderANameApart() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "im@example.com", "pw", "Im", "A").isSuccess());
        PageScreen.upload(client, TimelineTabTest.createChat(client, "Specs"), "spec.txt", "walls");
        String target = TimelineTabTest.createChat(client, "Build");
        PageScreen.upload(client, target, "spec.txt", "roof");

        importInto("Build", "Specs", "spec.txt");
        assertTrue(exists(client, target, "spec_1.txt"));
    }

    /** Files tab of the chat, add, From a Conversation: the other chat, its file, Done. */
    private static void importInto(String chatName, String fromChat, String fileName) throws Exception {
        OpenChat.ChatActivity chat = PageScreen.filesTab(chatName);
        chat.findViewById(R.id.files_add).performClick();
        tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), chat.getString(R.string.selector_conversation));
        Intent opened = Shadows.shadowOf(chat).getNextStartedActivity();
        MXStackActivity picker = Robolectric.buildActivity(MXStackActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = picker.findViewById(R.id.select_binder_list);
        tapRow(list, fromChat);
        tapRow(list, fileName);
        picker.findViewById(R.id.select_binder_done).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static boolean exists(ApiClient client, String board, String name) {
        ApiRequest ask = new ApiRequest("IS_FILE_EXIST");
        ask.setBinderId(board);
        ask.addParam("name", name);
        ask.addParam("parent_folder_id", "");
        return client.send(ask, null).getData().getBoolean("is_exist");
    }
}
