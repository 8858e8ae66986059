package app.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.access.AccessLevel;
import app.api.ApiClient;
import app.listener.ConnectionListener;
import app.listener.StringListener;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.Room;
import app.model.UserBinder;

/**
 * A file put into a conversation through the app's uploader (WhiteboardRequest) exists there with
 * the custom info its content provider resolved, and the conversation's file list is told of it.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadFileTest {

    @Test
    public void uploadedFileIsListedWithItsCustomInfo() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        UserBinder[] made = new UserBinder[1];
        BinderService.getInstance().makeUserBindersInteractor().createBinder3("Reports", false, false, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                made[0] = binder;
            }
        });
        Room room = new Room(made[0].getBoardId());

        List<BinderFile> created = new ArrayList<>();
        BinderFileManager files = new BinderFileManager();
        files.sendRequest(room, new ChatService.StateListener() {
            @Override
            public void onFilesCreated(List<BinderFile> list) {
                created.addAll(list);
            }

            @Override
            public void onJoined(List<Attachment> attachments) {
            }

            @Override
            public void onLeft(List<Attachment> attachments) {
            }

            @Override
            public void onUpdated(List<Attachment> attachments) {
            }
        }, null);
        files.listItems(null, new ResultCallback<List<BinderFile>>() {
        });

        WhiteboardRequest uploader = new WhiteboardRequest();
        uploader.registerItem(room);
        uploader.registerItemWithCallback(null, new ConnectionListener() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void copy(Room where, AccessLevel item, StringListener done) {
                done.send("geo:" + where.getId());
            }
        });
        java.io.File report = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "report.pdf");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(report)) {
            out.write("%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n".getBytes());
        }
        BinderFile[] uploaded = new BinderFile[1];
        uploader.uploadFromPath(null, null, report.getPath(), "report.pdf", false, null, new ResultCallback<BinderFile>() {
            @Override
            public void onSuccess(BinderFile file) {
                uploaded[0] = file;
            }
        });

        assertEquals("report.pdf", uploaded[0].getName());
        assertEquals("geo:" + room.getId(), uploaded[0].getCustomInfo());
        assertEquals(1, created.size());
        assertEquals(uploaded[0].getId(), created.get(0).getId());
    }
}
