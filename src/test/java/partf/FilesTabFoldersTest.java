package partf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.domain.OpenChat;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.config.IdRes;
import app.core.AppContext;
import app.meet.ServiceTestAccounts;
import app.model.UserBinder;
import app.protocol.ApiRequest;

/**
 * F1: the files tab browses folders: a tapped folder shows its own files, back returns to the
 * top, and a folder made from the add menu opens empty inside it.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTabFoldersTest {

    @Test
    public void folderOpensOnTapBackGoesUpAndNewFolderOpens() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "fo@example.com", "pw", "Fay", "O").isSuccess());
        String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Site"), null)
                .getData().getString("board_id");
        ApiRequest mkdir = new ApiRequest("CREATE_FOLDER");
        mkdir.setBinderId(boardId);
        mkdir.addParam("name", "Plans");
        String folderId = client.send(mkdir, null).getData().getString("folder_id");
        upload(client, boardId, "floor.pdf", folderId);
        upload(client, boardId, "top.pdf", "");
        UserBinder binder = AppContext.getInstance().getChannelManager().getBinderById(boardId);

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        new OpenChat(from, null).openBinder(binder);
        ActivityController<OpenChat.ChatActivity> controller = Robolectric.buildActivity(OpenChat.ChatActivity.class,
                Shadows.shadowOf(from).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        OpenChat.ChatActivity screen = controller.get();
        TabLayout tabs = screen.findViewById(IdRes.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getId() == 1) tabs.selectTab(tabs.getTabAt(i));
        }
        ShadowLooper.idleMainLooper();
        RecyclerView files = screen.findViewById(IdRes.files_list);
        assertEquals("Plans, top.pdf", "Plans|top.pdf", rows(files));

        files.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("floor.pdf", rows(files));

        screen.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("Plans|top.pdf", rows(files));

        screen.findViewById(IdRes.files_add).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, menu.getListView().getCount() - 1, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(IdRes.files_folder_name)).setText("Photos");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("the new folder is open and empty", "", rows(files));

        screen.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("Plans|Photos|top.pdf", rows(files));
        controller.destroy();
    }

    private static void upload(ApiClient client, String boardId, String name, String folderId) {
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(boardId);
        upload.addParam("name", name);
        upload.addParam("folder_id", folderId);
        assertTrue(client.send(upload, null).isSuccess());
    }

    /** The rows' titles, top to bottom. */
    private static String rows(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (i > 0) titles.append('|');
            titles.append(((TextView) list.findViewHolderForAdapterPosition(i).itemView).getText());
        }
        return titles.toString();
    }
}
