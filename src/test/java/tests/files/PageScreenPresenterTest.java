package tests.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.model.BinderFile;
import app.model.Room;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import presenter.FileBrowserPresenterImpl;

/** The page screen's file menu: a rename and a move reach the file itself in the conversation. */
@RunWith(RobolectricTestRunner.class)
public class PageScreenPresenterTest {

    @Test
    public void renameAndMoveChangeTheFile() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "pr@example.com", "pw", "Pat", "R").isSuccess());
        String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Deals"), null)
                .getData().getString("board_id");
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(boardId);
        upload.addParam("name", "draft.pdf");
        upload.addParam("page_count", 2L);
        String fileId = client.send(upload, null).getData().getString("id");
        ApiRequest folder = new ApiRequest("CREATE_FOLDER");
        folder.setBinderId(boardId);
        folder.addParam("name", "Signed");
        ApiResponse created = client.send(folder, null);
        String folderId = created.getData().getString("id");

        FileBrowserPresenterImpl presenter = new FileBrowserPresenterImpl();
        presenter.initialize(new Room(boardId));
        BinderFile file = new BinderFile(boardId, fileId);
        presenter.renameFile2(file, "  final.pdf ");
        presenter.moveFile(file, folderId);
        ShadowLooper.idleMainLooper();

        BinderFile stored = new BinderFile(boardId, fileId);
        assertEquals("final.pdf", stored.getName());
        assertEquals(folderId, stored.getFolder().getId());
    }
}
