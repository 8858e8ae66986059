package app.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.model.BinderFile;
import app.model.Room;
import app.model.UserBinder;
import app.protocol.ApiRequest;

/**
 * Copying a file to another conversation through BinderFileManager (as the file screens do) makes a
 * new file there with its own copies of the pages, and leaves the source file where it was.
 */
@RunWith(RobolectricTestRunner.class)
public class FileCopyTest {

    @Test
    public void copiedFileHasItsPagesInTheOtherConversation() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        UserBinder from = create("Source");
        UserBinder to = create("Target");

        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(from.getBoardId());
        upload.addParam("name", "plan.pdf");
        upload.addParam("page_count", 3);
        client.send(upload, (resp, id) -> assertTrue(resp.isSuccess()));

        BinderFileManager source = new BinderFileManager();
        source.sendRequest(new Room(from.getBoardId()), null, null);
        List<BinderFile> files = list(source);
        assertEquals(1, files.size());

        List<BinderFile> copies = new ArrayList<>();
        source.loadItems(files, to, null, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onSuccess(List<BinderFile> result) {
                copies.addAll(result);
            }
        });
        assertEquals(1, copies.size());

        BinderFileManager target = new BinderFileManager();
        target.sendRequest(new Room(to.getBoardId()), null, null);
        BinderFile copy = list(target).get(0);
        assertEquals("plan.pdf", copy.getName());
        assertEquals(3, copy.getPages().size());
        assertNotEquals(files.get(0).getPages().get(0).getItemId(), copy.getPages().get(0).getItemId());
        assertEquals(1, list(source).size());
    }

    private static UserBinder create(String name) {
        UserBinder[] made = new UserBinder[1];
        BinderService.getInstance().makeUserBindersInteractor().createBinder3(name, false, false, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                made[0] = binder;
            }
        });
        return made[0];
    }

    private static List<BinderFile> list(BinderFileManager manager) {
        List<BinderFile> out = new ArrayList<>();
        manager.listItems(null, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onSuccess(List<BinderFile> result) {
                out.addAll(result);
            }
        });
        return out;
    }
}
