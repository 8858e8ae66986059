package partf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.domain.OpenChat;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
 * F1/F2: a conversation's files tab lists its files, and a new whiteboard or a photo taken, added
 * from the tab's add menu, becomes one more file of the conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderFilesTabTest {

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void filesTabListsFilesAndAddsAWhiteboard() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "fa@example.com", "pw", "Finn", "A").isSuccess());
        String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Site"), null)
                .getData().getString("board_id");
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(boardId);
        upload.addParam("name", "plan.pdf");
        assertTrue(client.send(upload, null).isSuccess());
        UserBinder binder = AppContext.getInstance().getChannelManager().getBinderById(boardId);

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        new OpenChat(from, null).openBinder(binder);
        Intent started = Shadows.shadowOf(from).getNextStartedActivity();
        ActivityController<OpenChat.ChatActivity> controller =
                Robolectric.buildActivity(OpenChat.ChatActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
        OpenChat.ChatActivity screen = controller.get();

        TabLayout tabs = screen.findViewById(IdRes.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getId() == 1) tabs.selectTab(tabs.getTabAt(i));
        }
        ShadowLooper.idleMainLooper();
        RecyclerView files = screen.findViewById(IdRes.files_list);
        assertEquals(1, files.getAdapter().getItemCount());

        screen.findViewById(IdRes.files_add).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        assertEquals("plan.pdf and the new whiteboard", 2, files.getAdapter().getItemCount());

        // Take photo: the camera writes its photo to the capture file the app hands it
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        screen.findViewById(IdRes.files_add).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 0);
        ShadowLooper.idleMainLooper();
        Intent camera = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        android.net.Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            android.graphics.Bitmap.createBitmap(4, 3, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        Shadows.shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        assertEquals("the photo taken is one more file", 3, files.getAdapter().getItemCount());
        controller.destroy();
    }
}
