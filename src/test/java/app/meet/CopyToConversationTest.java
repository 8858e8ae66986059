package app.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.model.Attachment2;
import app.model.BinderFile;
import app.model.Room;
import app.model.UserBinder;
import app.protocol.ApiRequest;

/**
 * A conversation picked from the user's list (a UserBinder entry) names its board as getBinderId,
 * so a file copied to it through the chat's BinderInteractor lands in that conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyToConversationTest {

    @Test
    public void fileCopiedToPickedConversationIsListedThere() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        List<UserBinder> made = new ArrayList<>();
        for (String name : new String[]{"Source", "Target"}) {
            BinderService.getInstance().makeUserBindersInteractor().createBinder3(name, false, false, new ResultCallback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder binder) {
                    made.add(binder);
                }
            });
        }
        UserBinder from = made.get(0), to = made.get(1);
        assertEquals(to.getBoardId(), to.getBinderId());

        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(from.getBoardId());
        upload.addParam("name", "plan.pdf");
        String fileId = client.send(upload, null).getData().getString("id");

        Attachment2 resource = new Attachment2();
        resource.setId(fileId);
        List<Void> done = new ArrayList<>();
        new BinderInteractor(new Room(from.getBoardId())).shareEvent(resource, to, null, "copy.pdf", new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                done.add(v);
            }
        });
        ShadowLooper.idleMainLooper();
        assertEquals(1, done.size());

        BinderFileManager target = new BinderFileManager();
        target.sendRequest(new Room(to.getBoardId()), null, null);
        List<BinderFile> files = new ArrayList<>();
        target.listItems(null, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onSuccess(List<BinderFile> result) {
                files.addAll(result);
            }
        });
        assertEquals(1, files.size());
        assertEquals("copy.pdf", files.get(0).getName());
    }
}
