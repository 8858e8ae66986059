package tests.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.core.AppContext;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;
import app.util.BinderTasks;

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

        List<ResponseData> whiteboards = new ArrayList<>();
        for (String entry : client.getStringListProperty(client.getUserId(), "", "boards")) {
            String board = client.getStringProperty(client.getUserId(), entry, "board_id");
            if (!client.getBooleanProperty(board, "", "is_temp")) continue;
            ApiRequest list = new ApiRequest("RETRIEVE_LIST");
            list.setBinderId(board);
            list.addParam("property", "files");
            whiteboards.addAll(client.send(list, null).getData().getList("files"));
        }
        assertEquals(1, whiteboards.size());
        assertEquals("Sketch 1", whiteboards.get(0).getString("name"));
        assertEquals(1, whiteboards.get(0).getStringList("pages").size());
    }
}
