package tests.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.Room;
import app.protocol.ApiRequest;
import filepicker.FileSelectPresenterImpl;
import filepicker.FileSelectView;

/** The file picker's presenter shows the files of the binder's top level. */
@RunWith(RobolectricTestRunner.class)
public class FileSelectFolderTest {

    static class View implements FileSelectView {
        final List<List<BinderFile>> shown = new ArrayList<>();
        public void showFolderContents(List<Attachment> folders, List<BinderFile> files) { shown.add(files); }
        public void showLoading() { }
        public void hideLoading() { }
        public void showProgress() { }
        public void hideProgress() { }
    }

    private static void upload(ApiClient client, String boardId, String name) {
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(boardId);
        upload.addParam("name", name);
        assertTrue(client.send(upload, null).isSuccess());
    }

    @Test
    public void topLevelFilesAreShown() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "fp@example.com", "pw", "Pia", "F").isSuccess());
        String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Docs"), null)
                .getData().getString("board_id");
        upload(client, boardId, "a.pdf");
        upload(client, boardId, "b.pdf");

        Room room = new Room();
        room.setBoardId(boardId);
        FileSelectPresenterImpl presenter = new FileSelectPresenterImpl();
        presenter.initialize(room, false, true);
        View view = new View();
        presenter.attachView(view);
        presenter.setFolder(null);
        ShadowLooper.idleMainLooper();
        assertEquals(2, view.shown.get(view.shown.size() - 1).size());
        presenter.cleanup();
    }
}
