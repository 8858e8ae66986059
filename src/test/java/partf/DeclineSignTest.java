package partf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.belrazo.binder.ui.pageview.PageViewFragment2;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import partc.LaunchApp;
import partg.ConversationScreens;

/**
 * F8: the signer opens the document waiting for her from the Actions tab, taps Decline, types her
 * reason; the document is declined (status 30) with it, and the page screen closes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeclineSignTest {

    @Test
    public void declineWithReasonMarksTheDocumentDeclined() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        String[] sent = SignDocumentTest.sentToAnn(client);
        PageViewFragment2 pages = SignDocumentTest.openFromActionsTab();

        ConversationScreens.tap(pages.requireView(), "Decline");
        ShadowActivity pagesShadow = Shadows.shadowOf(pages.requireActivity());
        ShadowActivity.IntentForResult open = pagesShadow.getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(Class.forName(open.intent.getComponent().getClassName()).asSubclass(Activity.class), open.intent).setup().get();
        ShadowLooper.idleMainLooper();
        PageScreen.layout(screen.getWindow().getDecorView());
        assertEquals("Decline to sign", ((androidx.appcompat.app.AppCompatActivity) screen).getSupportActionBar().getTitle().toString());
        ((TextView) screen.findViewById(R.id.et_reason)).setText("Wrong rent");
        LaunchApp.screenshot(screen, "f8-decline.png");
        ConversationScreens.tap(screen.findViewById(R.id.toolbar), "Decline");
        ShadowActivity shadow = Shadows.shadowOf(screen);
        pagesShadow.receiveResult(open.intent, shadow.getResultCode(), shadow.getResultIntent());
        ShadowLooper.idleMainLooper();

        assertEquals(30L, ((Number) app.api.LocalService.getInstance().readProperty(sent[0], sent[1], "status")).longValue());
        assertEquals("Wrong rent", app.api.LocalService.getInstance().readProperty(sent[0], sent[1], "decline_message"));
        assertTrue(pages.requireActivity().isFinishing());
        // the chat tells the members she declined it
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what the screens opened before is left behind
        }
        Activity chat = ConversationScreens.open("Lease");
        ConversationScreens.layout(chat);
        assertNotNull(ConversationScreens.find(chat.getWindow().getDecorView(), "Ann A declined lease.pdf"));
    }
}
