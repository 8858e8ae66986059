package tests.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiClient;
import app.core.AppContext;
import app.meet.BinderFileManager;
import app.meet.Reporter;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.Room;
import app.protocol.ApiRequest;

/** A chat's file is renamed, moved into a folder, copied to another chat, shared by link and deleted. */
@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {

    private static <T> T result(AtomicReference<T> ref) {
        ShadowLooper.idleMainLooper();
        return ref.get();
    }

    private static <T> ResultCallback<T> into(AtomicReference<T> ref) {
        return new ResultCallback<T>() {
            @Override
            public void onSuccess(T t) {
                ref.set(t);
            }

            @Override
            public void onError3(int code, String message) {
                throw new AssertionError(code + " " + message);
            }
        };
    }

    private static List<String> ids(List<BinderFile> files) {
        List<String> ids = new ArrayList<>();
        for (BinderFile f : files) ids.add(f.getId());
        return ids;
    }

    private static String board(ApiClient client, String name) {
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", name);
        return client.send(create, null).getData().getString("board_id");
    }

    @Test
    public void fileIsRenamedMovedCopiedSharedAndDeleted() {
        if (!AppContext.isInitialized()) {
            AppContext.init(RuntimeEnvironment.getApplication());
        }
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        String boardId = board(client, "Site");
        String archiveId = board(client, "Archive");
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(boardId);
        upload.addParam("name", "plan.pdf");
        upload.addParam("page_count", 2L);
        String fileId = client.send(upload, null).getData().getString("id");

        BinderFileManager files = new BinderFileManager();
        files.sendWithOptions(new Room(boardId), true, null, null);
        AtomicReference<Attachment> folder = new AtomicReference<>();
        files.createEntry("Drawings", null, into(folder));
        AtomicReference<List<BinderFile>> listed = new AtomicReference<>();
        files.listItems(null, into(listed));
        assertEquals(Collections.singletonList(fileId), ids(result(listed)));
        BinderFile file = listed.get().get(0);

        AtomicReference<Void> done = new AtomicReference<>();
        files.renameItem(file, "plan-v2.pdf", into(done));
        result(done);
        assertEquals("plan-v2.pdf", file.getName());

        files.updateSettings(Collections.singletonList(file), null, result(folder), null, into(done));
        result(done);
        files.listItems(null, into(listed));
        assertEquals(Collections.emptyList(), ids(result(listed)));
        files.listItems(folder.get(), into(listed));
        assertEquals(Collections.singletonList(fileId), ids(result(listed)));

        AtomicReference<List<BinderFile>> copied = new AtomicReference<>();
        files.createGroup(Collections.singletonList(file), archiveId, null, null, true, false, null, into(copied));
        BinderFile copy = new BinderFile(archiveId, result(copied).get(0).getId());
        assertEquals("plan-v2.pdf", copy.getName());
        assertEquals(2, copy.getPages().size());

        AtomicReference<String> link = new AtomicReference<>();
        files.subscribeAll(Collections.singletonList(file), null, new Reporter() {
            @Override
            public void reportError(int number, String errorStr) {
                throw new AssertionError(number + " " + errorStr);
            }

            @Override
            public void reportEvent(String url, String pictureUrl, String downloadUrl) {
                link.set(url);
            }
        });
        assertTrue(result(link).startsWith("https://"));

        files.removeItems(Collections.singletonList(file), into(done));
        result(done);
        files.listItems(folder.get(), into(listed));
        assertEquals(Collections.emptyList(), ids(result(listed)));
        assertEquals("plan-v2.pdf", copy.getName());
    }
}
