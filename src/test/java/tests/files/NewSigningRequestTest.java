package tests.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.pageview.sign.CreateSignActivity;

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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiClient;
import app.binder.signee.ESignViewModel;
import app.binder.signee.NewESignFragment;
import app.binder.signee.SignerSelectFragment;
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
import app.protocol.ApiRequest;

/**
 * From the content library: "sign" on a library document opens the new signing request
 * (CreateSignActivity, as the page screen opens it); the member picked for the document's signer
 * signs the copy made in the destination binder, and the details, once reviewed, send it
 * (signing started, status 20).
 */
@RunWith(RobolectricTestRunner.class)
public class NewSigningRequestTest {

    @Test
    public void pickedSignerSignsTheCopyAndSendStartsSigning() {
        if (!AppContext.isInitialized()) {
            AppContext.init(RuntimeEnvironment.getApplication());
        }
        ApiClient client = ServiceTestAccounts.freshService();
        String bobId = ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").getData().getString("user_id");
        String annId = ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").getData().getString("user_id");
        String library = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Templates"), null).getData().getString("board_id");
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(library);
        upload.addParam("name", "nda.pdf");
        upload.addParam("page_count", 1L);
        String fileId = client.send(upload, null).getData().getString("id");
        AtomicReference<Document2> made = new AtomicReference<>();
        new BinderInteractor(new Room(library)).startMeeting(new BinderFile(library, fileId), true, "nda.pdf", new ResultCallback<Document2>() {
            @Override
            public void onSuccess(Document2 d) {
                made.set(d);
            }
        });
        ShadowLooper.idleMainLooper();
        Document2 template = made.get();
        ApiRequest name = new ApiRequest("UPDATE_BOARD_SIGNATURE");
        name.setBinderId(library);
        name.setParentId(template.getId());
        name.addParam("name", "NDA");
        assertTrue(client.send(name, null).isSuccess());
        Map<String, Object> role = new LinkedHashMap<>();
        role.put("user_id", annId);
        ApiRequest signee = new ApiRequest("UPDATE_SIGNATURE_SIGNEES");
        signee.setBinderId(library);
        signee.setItemId(template.getId());
        signee.addParam("add", Collections.singletonList(role));
        assertTrue(client.send(signee, null).isSuccess());
        String deal = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Deal"), null).getData().getString("board_id");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(deal);
        invite.addParam("user_ids", Collections.singletonList(bobId));
        assertTrue(client.send(invite, null).isSuccess());

        Intent intent = CreateSignActivity.createIntent(RuntimeEnvironment.getApplication(), library, deal, template.getId(), null);
        AppCompatActivity activity = Robolectric.buildActivity(CreateSignActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment picker = activity.getSupportFragmentManager().findFragmentById(IdRes.fragment_container);
        assertTrue(picker instanceof SignerSelectFragment);

        // the signer's row opens the member picker, which answers with Bob
        RecyclerView rows = activity.findViewById(IdRes.select_signer_recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        rows.getChildAt(0).findViewById(IdRes.subtitle_layout).performClick();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        Intent picked = new Intent();
        picked.putExtra("contact", ContactItem.fromUser(new BinderMember(deal, bobId)));
        picked.putExtra("is_board_member", true);
        picked.putExtra("signer_id", pick.getStringExtra("signer_id"));
        shadow.receiveResult(pick, Activity.RESULT_OK, picked);
        ShadowLooper.idleMainLooper();

        picker.onOptionsItemSelected(new RoboMenuItem(IdRes.menu_content_library_esign_next));
        ShadowLooper.idleMainLooper();
        ESignViewModel viewModel = new ViewModelProvider(activity).get(ESignViewModel.class);
        Document2 copy = viewModel.getDocument();
        assertEquals(deal, copy.getBinderId());
        assertEquals(bobId, copy.getOrderedSignees().get(0).getActor().getUserId());
        Fragment details = activity.getSupportFragmentManager().findFragmentById(IdRes.fragment_container);
        assertTrue(details instanceof NewESignFragment);

        // the details go to review, and Send starts the signing
        details.onOptionsItemSelected(new RoboMenuItem(IdRes.action_next));
        ShadowLooper.idleMainLooper();
        activity.findViewById(IdRes.esign_preview_send).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(20, copy.getStatus());
        assertEquals("NDA", copy.getName());
        assertTrue(activity.isFinishing());
    }
}
