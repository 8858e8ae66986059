package partf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;


import com.belrazo.binder.ui.pageview.PageViewFragment2;
import com.belrazo.binder.ui.pageview.sign.CreateSignActivity;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import parcel.ParcelUtils;
import partd.TimelineTabTest;

/** F8: the page screen's More > New e-signature request opens the new signing request on the file:
 * a sign copy of it in the chat, in the e-sign editor (signers and fields). */
@RunWith(RobolectricTestRunner.class)
public class NewESignFromPageTest {

    @Test
    public void moreMenuOpensTheNewSigningRequest() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "es@example.com", "pw", "Es", "A").isSuccess());
        String board = TimelineTabTest.createChat(client, "Lease");
        String file = PageScreen.upload(client, board, "lease.txt", "terms");
        PageViewFragment2 pages = PageScreen.pages(PageScreen.filesTab("Lease"), 0);

        ShareFileOutTest.tapMore(pages, R.string.esign_new);
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CreateSignActivity.class.getName(), started.getComponent().getClassName());
        CreateSignActivity sign = Robolectric.buildActivity(CreateSignActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();

        // the file is copied as a sign file of the chat, and the e-sign editor opens on the copy
        Intent editor = Shadows.shadowOf(sign).getNextStartedActivity();
        assertEquals(ESignActivity.class.getName(), editor.getComponent().getClassName());
        BinderFileVO copy = ParcelUtils.unwrap(editor.getParcelableExtra("BinderFileVO"));
        assertEquals(board, copy.getObjectId());
        assertNotEquals(file, copy.getItemId());
        assertEquals("lease.txt", client.getTransport().readProperty(board, copy.getItemId(), "name"));
        ESignActivity screen = Robolectric.buildActivity(ESignActivity.class, editor).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
    }
}
