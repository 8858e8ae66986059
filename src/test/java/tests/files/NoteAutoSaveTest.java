package tests.files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.belrazo.binder.ui.pageview.NoteAutoSaveSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.config.IdRes;
import app.core.AppContext;
import app.meet.ServiceTestAccounts;
import app.model.Page;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

/** A note page's auto-save is turned off from its settings screen and the page reads it back. */
@RunWith(RobolectricTestRunner.class)
public class NoteAutoSaveTest {

    @Test
    public void turningAutoSaveOffIsSavedOnThePage() {
        if (!AppContext.isInitialized()) {
            AppContext.init(RuntimeEnvironment.getApplication());
        }
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Notes");
        String boardId = client.send(create, null).getData().getString("board_id");
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(boardId);
        upload.addParam("name", "meeting-note.html");
        upload.addParam("page_type", 20L);
        ApiResponse uploaded = client.send(upload, null);
        Page page = new Page();
        page.setObjectId(boardId);
        page.setItemId(uploaded.getData().getStringList("pages").get(0));
        assertTrue(page.isAutoSaveNote());

        ActivityController<NoteAutoSaveSettingsActivity> controller = Robolectric.buildActivity(NoteAutoSaveSettingsActivity.class,
                NoteAutoSaveSettingsActivity.newPageIntent(RuntimeEnvironment.getApplication(), page)).setup();
        NoteAutoSaveSettingsActivity activity = controller.get();
        Button save = activity.findViewById(IdRes.btn_menu);
        assertFalse(save.isEnabled());
        activity.findViewById(IdRes.rb_disable).performClick();
        assertTrue(save.isEnabled());
        save.performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(page.isAutoSaveNote());
        assertTrue(activity.isFinishing());
    }
}
