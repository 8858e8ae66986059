package partf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.pageview.sign.SignatureActivity;
import com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiClient;
import app.config.IdRes;
import app.core.AppContext;
import app.meet.BinderInteractor;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.model.BinderFile;
import app.model.Document2;
import app.model.Room;
import app.model.SignatureElement;
import app.model.SigningRequest;
import app.protocol.ApiRequest;

/**
 * F8: the signer of a document adopts a typed signature on the signing screen, confirms, and the
 * signature is stamped on her field; the sign-now flow then moves on to the finish step (type 3).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignDocumentTest {

    private static Map<String, Object> entry(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void typedSignatureIsStampedOnTheSignersField() {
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
        // Ann signs it herself, on one field of its first page
        ApiRequest field = new ApiRequest("UPDATE_SIGNATURE_ELEMENTS");
        field.setBinderId(boardId);
        field.setItemId(doc.getId());
        field.addParam("add", Collections.singletonList(entry("page_id", doc.getFirstPage().getId(), "type", 1L)));
        String fieldId = client.send(field, null).getData().getList("added").get(0).getString("element_id");
        ApiRequest signee = new ApiRequest("UPDATE_SIGNATURE_SIGNEES");
        signee.setBinderId(boardId);
        signee.setItemId(doc.getId());
        signee.addParam("add", Collections.singletonList(entry("user_id", annId, "elements", Collections.singletonList(fieldId))));
        assertTrue(client.send(signee, null).isSuccess());

        // the page screen's "sign now" opens the signature and initials screen
        BinderObjectVO obj = new BinderObjectVO();
        obj.copyFrom(new Room(boardId));
        BinderFileVO file = new BinderFileVO();
        file.copyFrom(doc);
        Bundle args = new Bundle();
        args.putParcelable("BinderObjectVO", org.parceler.Parcels.wrap(obj));
        args.putParcelable("BinderFileVO", org.parceler.Parcels.wrap(file));
        args.putBoolean("key_sign_now", true);
        Intent intent = ActivityNavigator.buildIntent(RuntimeEnvironment.getApplication(), BinderNavigator.getTargetActivity(8),
                SignatureInitialsFragment.class.getName(), args, null);
        Activity activity = Robolectric.buildActivity(BinderNavigator.getTargetActivity(8), intent).setup().get();
        ShadowLooper.idleMainLooper();
        ((TextView) activity.findViewById(IdRes.input_name)).setText("Ann Archer");
        ((TextView) activity.findViewById(IdRes.input_initials)).setText("AA");

        // the signature pad: a signature typed in a font
        activity.findViewById(IdRes.edit_signature).performClick();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent padIntent = shadow.getNextStartedActivityForResult().intent;
        SignatureActivity pad = Robolectric.buildActivity(SignatureActivity.class, padIntent).setup().get();
        pad.findViewById(IdRes.text_font_1).performClick();
        ShadowLooper.idleMainLooper();
        pad.findViewById(IdRes.done_btn).performClick();
        ShadowActivity padShadow = Shadows.shadowOf(pad);
        shadow.receiveResult(padIntent, padShadow.getResultCode(), padShadow.getResultIntent());
        ShadowLooper.idleMainLooper();

        assertTrue(activity.findViewById(IdRes.confirm_button).isEnabled());
        activity.findViewById(IdRes.confirm_button).performClick();
        ShadowLooper.idleMainLooper();

        SigningRequest mine = doc.getSignees().get(0);
        SignatureElement stamped = mine.getElements().get(0);
        assertTrue(stamped.isSigned());
        assertNotNull(stamped.getString("image_path"));
        assertEquals("Ann Archer", app.meet.SessionManager.getInstance().getName());
        Intent next = shadow.getNextStartedActivity();
        assertEquals(ESignActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("arg_type", 0));
    }
}
