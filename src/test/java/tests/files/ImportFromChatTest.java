package tests.files;

import static org.junit.Assert.assertEquals;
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
import tests.home.TimelineTabTest;

/** The files tab's "from a conversation" copies the files picked in another chat into this one. */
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

    /** The file picked comes in; named as one the chat already holds, it comes in under a name apart. */
    @Test
    public void pickedFileOfAnotherChatIsCopiedInUnderANameApart() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "im@example.com", "pw", "Im", "A").isSuccess());
        PageScreen.upload(client, TimelineTabTest.createChat(client, "Specs"), "spec.txt", "walls");
        PageScreen.upload(client, TimelineTabTest.createChat(client, "Build"), "spec.txt", "roof");

        // Files tab of the chat, add, From a Conversation: the other chat, its file, Done
        OpenChat.ChatActivity chat = PageScreen.filesTab("Build");
        chat.findViewById(R.id.files_add).performClick();
        tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), chat.getString(R.string.selector_conversation));
        Intent opened = Shadows.shadowOf(chat).getNextStartedActivity();
        MXStackActivity picker = Robolectric.buildActivity(MXStackActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = picker.findViewById(R.id.select_binder_list);
        tapRow(list, "Specs");
        tapRow(list, "spec.txt");
        picker.findViewById(R.id.select_binder_done).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("spec.txt|spec_1.txt", FilesTabFoldersTest.rows(chat.findViewById(R.id.files_list)));
    }
}
