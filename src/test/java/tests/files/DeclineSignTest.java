package tests.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.pageview.PageViewFragment2;
import com.belrazo.mepsdk.domain.OpenChat;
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
import tests.start.LaunchApp;
import tests.actions.ConversationScreens;

/**
 * The signer opens the document waiting for her from the Actions tab, taps Decline, types her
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

    /**
     * Bo signed, Ann declined; Bo (the sender) opens it from the Files tab, where its row reads
     * Declined: its pages and its signers' names show, and More > Sign status lists each signer's state.
     */
    @Test
    public void senderSeesTheDeclinedDocumentAndEachSignersState() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        String[] sent = SignDocumentTest.sent(client, "bo", "ann");
        for (String[] step : new String[][]{{"bo@example.com", "pw-b", "SUBMIT_SIGNED_SIGNATURE_ELEMENTS"}, {"ann@example.com", "pw-a", "DECLINE_SIGNATURE_ELEMENTS"}}) {
            assertTrue(ServiceTestAccounts.signIn(client, step[0], step[1]).isSuccess());
            app.protocol.ApiRequest req = new app.protocol.ApiRequest(step[2]);
            req.setBinderId(sent[0]);
            req.setItemId(sent[1]);
            req.addParam("message", "Wrong rent");
            assertTrue(client.send(req, null).isSuccess());
        }
        assertTrue(ServiceTestAccounts.signIn(client, "bo@example.com", "pw-b").isSuccess());
        OpenChat.ChatActivity chat = PageScreen.filesTab("Lease");
        // the Files tab tells the file from its sign document: that row reads Declined
        RecyclerView files = chat.findViewById(R.id.files_list);
        PageScreen.layout(files);
        LaunchApp.screenshot(chat, "f8-files-tab-rows.png");
        View file = files.findViewHolderForAdapterPosition(0).itemView, sign = files.findViewHolderForAdapterPosition(1).itemView;
        assertNotNull(ConversationScreens.find(sign, "lease.pdf"));
        assertNotNull(ConversationScreens.find(sign, "Declined"));
        assertEquals(null, ConversationScreens.find(file, "Declined"));
        PageViewFragment2 pages = PageScreen.pages(chat, 1);
        LaunchApp.screenshot(pages.requireActivity(), "f8-sender-view.png");
        assertEquals(2, PageScreen.pager(pages.requireView()).getAdapter().getCount());
        // the signers' strip under the page shows their names
        assertNotNull(ConversationScreens.find(pages.requireView(), "Ann A"));

        ShareFileOutTest.tapMore(pages, R.string.ACTION_PANEL_CREATE_DOCUMENT);
        Intent open = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity status = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
        ShadowLooper.idleMainLooper();
        ConversationScreens.layout(status);
        LaunchApp.screenshot(status, "f8-sign-status.png");
        android.widget.ListView rows = status.findViewById(android.R.id.list);
        assertEquals(2, rows.getChildCount());
        // Bo signed, Ann declined: each row reads its signer, state and time
        String[] names = {"Bo", "Ann"};
        int[][] states = {{R.string.sign_status_completed, R.string.sign_status_completed}, {R.string.sign_status_rejected, R.string.sign_status_rejected_on}};
        for (int i = 0; i < 2; i++) {
            android.view.View row = rows.getChildAt(i);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.signee_name)).getText().toString());
            assertEquals(status.getString(states[i][0]), ((TextView) row.findViewById(R.id.signee_status)).getText().toString());
            assertTrue(((TextView) row.findViewById(R.id.signature_time)).getText().toString().startsWith(status.getString(states[i][1]) + " "));
        }
        assertNotNull(ConversationScreens.find(rows, "\"Wrong rent\""));
    }
}
