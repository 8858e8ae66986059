package partf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.pageview.sign.ESignActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiClient;
import app.binder.signee.SelectSignersFragment;
import app.config.IdRes;
import app.contacts.ContactItem;
import app.core.AppContext;
import app.meet.BinderInteractor;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.Document2;
import app.model.Room;
import app.model.SigningRequest;
import app.protocol.ApiRequest;

/**
 * F8: a new signing request for a chat's file opens the signer picker (e-sign screen, type 4); the
 * member picked there becomes the document's signee, and Next moves on to placing fields (type 1).
 */
@RunWith(RobolectricTestRunner.class)
public class ESignSignersTest {

    @Test
    public void pickedMemberBecomesTheSigneeAndNextOpensFieldPlacement() {
        if (!AppContext.isInitialized()) {
            AppContext.init(RuntimeEnvironment.getApplication());
        }
        ApiClient client = ServiceTestAccounts.freshService();
        String bobId = ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").getData().getString("user_id");
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Lease");
        String boardId = client.send(create, null).getData().getString("board_id");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(boardId);
        invite.addParam("user_ids", Collections.singletonList(bobId));
        assertTrue(client.send(invite, null).isSuccess());
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(boardId);
        upload.addParam("name", "lease.pdf");
        upload.addParam("page_count", 1L);
        String fileId = client.send(upload, null).getData().getString("id");

        // the sign document made from the file, the way the page screen's "sign" makes it
        AtomicReference<Document2> made = new AtomicReference<>();
        new BinderInteractor(new Room(boardId)).startMeeting(new BinderFile(boardId, fileId), true, "lease.pdf", new ResultCallback<Document2>() {
            @Override
            public void onSuccess(Document2 d) {
                made.set(d);
            }
        });
        ShadowLooper.idleMainLooper();
        Document2 doc = made.get();
        assertNotNull(doc);

        Intent intent = ESignActivity.createIntent(RuntimeEnvironment.getApplication(), boardId, doc, 4);
        ESignActivity activity = Robolectric.buildActivity(ESignActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(IdRes.fragment_container);
        assertTrue(fragment instanceof SelectSignersFragment);

        // add a signer: the member picker answers with Bob
        activity.findViewById(IdRes.add_button).performClick();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        Intent picked = new Intent();
        picked.putExtra("contact", ContactItem.fromUser(new BinderMember(boardId, bobId)));
        picked.putExtra("is_board_member", true);
        shadow.receiveResult(picker, Activity.RESULT_OK, picked);
        ShadowLooper.idleMainLooper();

        fragment.onOptionsItemSelected(new RoboMenuItem(IdRes.menu_next));
        ShadowLooper.idleMainLooper();

        List<SigningRequest> signees = doc.getSignees();
        assertEquals(1, signees.size());
        assertEquals(bobId, signees.get(0).getActor().getUserId());
        Intent next = shadow.getNextStartedActivity();
        assertEquals(ESignActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("arg_type", 0));
    }
}
