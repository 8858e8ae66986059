package partf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.BinderObjectVO;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.api.ApiClient;
import app.config.IdRes;
import app.core.AppContext;
import app.meet.BinderInteractor;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.model.BinderFile;
import app.model.Document2;
import app.model.Room;
import app.protocol.ApiRequest;
import app.sign.decline.DeclineSignRequestFragment;
import presenter.FileBrowserPresenterImpl;

/**
 * F8: a signer declines a document: the decline screen takes the reason typed in and hands it back
 * to the page screen, whose controller declines the document with it (status 30, declined).
 */
@RunWith(RobolectricTestRunner.class)
public class DeclineSignTest {

    @Test
    public void declineWithReasonMarksTheDocumentDeclined() {
        if (!AppContext.isInitialized()) {
            AppContext.init(RuntimeEnvironment.getApplication());
        }
        ApiClient client = ServiceTestAccounts.freshService();
        String annId = ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").getData().getString("user_id");
        String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Lease"), null).getData().getString("board_id");
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(boardId);
        upload.addParam("name", "lease.pdf");
        upload.addParam("page_count", 1L);
        String fileId = client.send(upload, null).getData().getString("id");
        AtomicReference<Document2> made = new AtomicReference<>();
        new BinderInteractor(new Room(boardId)).startMeeting(new BinderFile(boardId, fileId), true, "lease.pdf", new ResultCallback<Document2>() {
            @Override
            public void onSuccess(Document2 d) {
                made.set(d);
            }
        });
        ShadowLooper.idleMainLooper();
        Document2 doc = made.get();
        Map<String, Object> me = new LinkedHashMap<>();
        me.put("user_id", annId);
        ApiRequest signee = new ApiRequest("UPDATE_SIGNATURE_SIGNEES");
        signee.setBinderId(boardId);
        signee.setItemId(doc.getId());
        signee.addParam("add", Collections.singletonList(me));
        assertTrue(client.send(signee, null).isSuccess());

        // the page screen's Decline button opens the decline screen with the sign file and binder
        BinderObjectVO obj = new BinderObjectVO();
        obj.copyFrom(new Room(boardId));
        Bundle args = new Bundle();
        args.putParcelable("KEY_SIGN_FILE", doc);
        args.putParcelable("BinderObjectVO", org.parceler.Parcels.wrap(obj));
        Intent intent = ActivityNavigator.buildIntent(RuntimeEnvironment.getApplication(), BinderNavigator.getActivityClass(8),
                DeclineSignRequestFragment.class.getName(), args, null);
        Activity activity = Robolectric.buildActivity(BinderNavigator.getActivityClass(8), intent).setup().get();
        ShadowLooper.idleMainLooper();
        ((TextView) activity.findViewById(IdRes.et_reason)).setText("Wrong rent");
        Fragment screen = ((AppCompatActivity) activity).getSupportFragmentManager().getFragments().get(0);
        screen.onOptionsItemSelected(new RoboMenuItem(IdRes.menu_decline));
        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String reason = shadow.getResultIntent().getStringExtra("KEY_DECLINE_REASON");
        assertEquals("Wrong rent", reason);

        // back on the page screen, its controller declines the sign file with that reason
        FileBrowserPresenterImpl pageController = new FileBrowserPresenterImpl();
        pageController.initialize(new Room(boardId));
        pageController.declineSign(doc, reason);
        ShadowLooper.idleMainLooper();
        assertEquals(30, doc.getStatus());
        assertEquals("Wrong rent", doc.getString("decline_message"));
    }
}
