package tests.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.belrazo.binder.ui.pageview.PagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.core.AppContext;
import app.meet.ServiceTestAccounts;
import app.model.Room;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;
import app.util.BinderTasks;
import tests.home.TimelineTabTest;

/** A new whiteboard of the size asked for is added to a conversation of its own. */
@RunWith(RobolectricTestRunner.class)
public class NewWhiteboardTest {

    @Test
    public void newWhiteboardIsAFileWithOneBlankPage() {
        if (!AppContext.isInitialized()) {
            AppContext.init(RuntimeEnvironment.getApplication());
        }
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());

        BinderTasks.createWhiteboard(null, 640, 480, "Sketch 1");
        ShadowLooper.idleMainLooper();

        List<ResponseData> whiteboards = whiteboards(client);
        assertEquals(1, whiteboards.size());
        assertEquals("Sketch 1", whiteboards.get(0).getString("name"));
        assertEquals(1, whiteboards.get(0).getStringList("pages").size());
    }

    /** The page screen opened for a new whiteboard makes one, and makes no more when the user comes back to it. */
    @Test
    public void pageScreenMakesItsWhiteboardOnce() {
        if (!AppContext.isInitialized()) {
            AppContext.init(RuntimeEnvironment.getApplication());
        }
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        Room room = new Room();
        room.setObjectId(TimelineTabTest.createChat(client, "Site"));

        Intent intent = PagerActivity.getWhiteBoardIntent(RuntimeEnvironment.getApplication(), room, null);
        ActivityController<PagerActivity> screen = Robolectric.buildActivity(PagerActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        screen.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, whiteboards(client).size());
    }

    /** The files of the user's temporary conversations. */
    private static List<ResponseData> whiteboards(ApiClient client) {
        List<ResponseData> whiteboards = new ArrayList<>();
        for (String entry : client.getStringListProperty(client.getUserId(), "", "boards")) {
            String board = client.getStringProperty(client.getUserId(), entry, "board_id");
            if (!client.getBooleanProperty(board, "", "is_temp")) continue;
            ApiRequest list = new ApiRequest("RETRIEVE_LIST");
            list.setBinderId(board);
            list.addParam("property", "files");
            whiteboards.addAll(client.send(list, null).getData().getList("files"));
        }
        return whiteboards;
    }
}
