package tests.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.pageview.PageViewFragment2;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.mepsdk.domain.OpenChat;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import com.belrazo.binder.ui.pageview.sign.SignatureActivity;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import tests.start.LaunchApp;
import tests.actions.ConversationScreens;

/**
 * The signer opens the document waiting for her from the conversation's Actions tab; it opens
 * on the pages screen in sign mode; she adopts her signature, is back on the document and sends it;
 * the chat shows it sent, signed and completed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignDocumentTest {

    static Map<String, Object> entry(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Bo sends lease.pdf (2 pages) to Ann for signing (one signature field) in their chat "Lease"; Ann is signed in. Returns {board, doc}. */
    public static String[] sentToAnn(ApiClient client) {
        return sent(client, "ann");
    }

    /** As sentToAnn; its signers ("ann", "bo") each get a field, in the order given, not signing in order. */
    static String[] sent(ApiClient client, String... signers) {
        String ann = ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").getData().getString("user_id");
        String bo = ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").getData().getString("user_id");
        String board = ConversationScreens.groupChat(client, "Lease", ann);
        String doc = send(client, board, "lease.pdf", ann, bo, signers);
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        return new String[]{board, doc};
    }

    /** Uploads the file to the board and sends it for signing to its signers ("ann", "bo" by their ids). */
    public static String send(ApiClient client, String board, String name, String ann, String bo, String... signers) {
        String file = PageScreen.upload(client, board, name, "/Type /Page /Type /Page");
        ApiRequest copy = new ApiRequest("BOARD_COPY_FILE");
        copy.setBinderId(board);
        copy.addParam("files", Collections.singletonList(file));
        copy.addParam("as_sign_file", true);
        String doc = client.send(copy, null).getData().getList("files").get(0).getString("id");
        app.model.Document2 d = new app.model.Document2();
        d.setId(doc);
        d.setBinderId(board);
        String page = d.getFirstPage().getId();
        for (String signer : signers) {
            ApiRequest field = new ApiRequest("UPDATE_SIGNATURE_ELEMENTS");
            field.setBinderId(board);
            field.setItemId(doc);
            field.addParam("add", Collections.singletonList(entry("page_id", page, "type", 1L)));
            String fieldId = client.send(field, null).getData().getList("added").get(0).getString("element_id");
            ApiRequest signee = new ApiRequest("UPDATE_SIGNATURE_SIGNEES");
            signee.setBinderId(board);
            signee.setItemId(doc);
            signee.addParam("add", Collections.singletonList(entry("user_id", "ann".equals(signer) ? ann : bo, "elements", Collections.singletonList(fieldId))));
            assertTrue(client.send(signee, null).isSuccess());
        }
        ApiRequest start = new ApiRequest("START_SIGNATURE");
        start.setBinderId(board);
        start.setItemId(doc);
        assertTrue(client.send(start, null).isSuccess());
        return doc;
    }

    /** Launches, taps the Actions tab and the document's row (under Your Turn): the pages screen. */
    static PageViewFragment2 openFromActionsTab() throws Exception {
        return openFromActionsTab(true);
    }

    static PageViewFragment2 openFromActionsTab(boolean myTurn) throws Exception {
        com.belrazo.mepsdk.internal.landing.MainActivity main = (com.belrazo.mepsdk.internal.landing.MainActivity) LaunchApp.launch();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_actions);
        ShadowLooper.idleMainLooper();
        PageScreen.layout(main.getWindow().getDecorView());
        View row = ConversationScreens.find(main.getWindow().getDecorView(), "lease.pdf");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        ShadowLooper.idleMainLooper();
        Intent opened = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(PagerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(myTurn, opened.getBooleanExtra("my_turn_to_sign", false));
        assertEquals(!myTurn, opened.getBooleanExtra("view_sign_file", false));
        PagerActivity pager = Robolectric.buildActivity(PagerActivity.class, opened).setup().visible().get();
        ShadowLooper.idleMainLooper();
        PageScreen.layout(pager.getWindow().getDecorView());
        return (PageViewFragment2) pager.getSupportFragmentManager().findFragmentByTag("PageView");
    }

    @Test
    public void signerSignsFromTheActionsTab() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        String[] sent = sentToAnn(client);
        PageViewFragment2 pages = openFromActionsTab();
        LaunchApp.screenshot(pages.requireActivity(), "f8-sign.png");
        // her pager holds the document's two pages
        assertEquals(2, PageScreen.pager(pages.requireView()).getAdapter().getCount());
        // the signing progress panel sits between the page and the Decline/Sign bar
        View pageView = PageScreen.pager(pages.requireView()), panel = pages.requireView().findViewById(R.id.cl_progress_container);
        int[] page = new int[2], at = new int[2], bar = new int[2];
        pageView.getLocationOnScreen(page);
        panel.getLocationOnScreen(at);
        ConversationScreens.find(pages.requireView(), "Decline").getLocationOnScreen(bar);
        assertTrue(at[1] >= page[1] + pageView.getHeight() && at[1] + panel.getHeight() <= bar[1]);
        // its counter: none of her one field still to sign is signed yet
        assertEquals("0 of 1 signed", ((TextView) pages.requireView().findViewById(R.id.tv_current_size)).getText().toString());

        // Sign opens the signature and initials screen
        ConversationScreens.tap(pages.requireView(), "Sign");
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        ShadowLooper.idleMainLooper();
        ((TextView) activity.findViewById(R.id.input_name)).setText("Ann Archer");
        assertEquals("Signature and initials", ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        ((TextView) activity.findViewById(R.id.input_initials)).setText("AA");

        // the signature pad: a signature typed in a font
        ConversationScreens.tap(activity.getWindow().getDecorView(), "Edit signature");
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent padIntent = shadow.getNextStartedActivityForResult().intent;
        SignatureActivity pad = Robolectric.buildActivity(SignatureActivity.class, padIntent).setup().get();
        assertEquals("Signature", pad.getSupportActionBar().getTitle().toString());
        pad.findViewById(R.id.text_font_1).performClick();
        ShadowLooper.idleMainLooper();
        pad.findViewById(R.id.done_btn).performClick();
        shadow.receiveResult(padIntent, Shadows.shadowOf(pad).getResultCode(), Shadows.shadowOf(pad).getResultIntent());
        ShadowLooper.idleMainLooper();
        PageScreen.layout(activity.getWindow().getDecorView());
        LaunchApp.screenshot(activity, "f8-signature.png");
        ConversationScreens.tap(activity.getWindow().getDecorView(), "Confirm");

        // the signature is stamped on her field, and she is back on the document
        app.model.Document2 doc = new app.model.Document2();
        doc.setId(sent[1]);
        doc.setBinderId(sent[0]);
        app.model.SignatureElement stamped = doc.getSignees().get(0).getElements().get(0);
        assertTrue(stamped.isSigned());
        assertNotNull(stamped.getString("image_path"));
        Intent back = shadow.getNextStartedActivity();
        assertEquals(PagerActivity.class.getName(), back.getComponent().getClassName());

        // back on the document to sign: her one field is signed, not yet sent; she confirms it twice
        PagerActivity pager = Robolectric.buildActivity(PagerActivity.class, back).setup().visible().get();
        ShadowLooper.idleMainLooper();
        PageScreen.layout(pager.getWindow().getDecorView());
        assertEquals("1 pending signature", ((TextView) pager.findViewById(R.id.tv_process_state)).getText().toString());
        assertEquals("1 of 1 signed", ((TextView) pager.findViewById(R.id.tv_current_size)).getText().toString());
        assertEquals("Confirm", ((TextView) pager.findViewById(R.id.btn_confirm)).getText().toString());
        LaunchApp.screenshot(pager, "f8-signed-confirm.png");
        ConversationScreens.tap(pager.getWindow().getDecorView(), "Confirm");
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // she is done, and so is the document (she was its only signer)
        assertTrue(doc.getSignees().get(0).isSubmitted());
        assertEquals(40, doc.getStatus());
        assertEquals("Request completed", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, pager.findViewById(R.id.cl_progress_container).getVisibility());
        assertEquals(null, ConversationScreens.find(pager.getWindow().getDecorView(), "Decline"));
        PageScreen.layout(pager.getWindow().getDecorView());
        LaunchApp.screenshot(pager, "f8-finished.png");

        // the chat shows it sent, signed and completed
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what the screens opened before is left behind
        }
        Activity chat = ConversationScreens.open("Lease");
        ConversationScreens.layout(chat);
        LaunchApp.screenshot(chat, "f8-signed-chat.png");
        for (String event : new String[]{"Bo B sent lease.pdf for signing", "Ann Archer signed lease.pdf", "lease.pdf is completed: every signer signed"}) {
            assertNotNull(event, ConversationScreens.find(chat.getWindow().getDecorView(), event));
        }
    }

    @Test
    public void documentWaitingForSomeoneElseOpensToRead() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        // Ann sends it to Bo: it waits on him under her Pending
        String bo = ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").getData().getString("user_id");
        String ann = ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").getData().getString("user_id");
        send(client, ConversationScreens.groupChat(client, "Lease", bo), "lease.pdf", ann, bo, "bo");
        PageViewFragment2 pages = openFromActionsTab(false);
        assertNotNull(ConversationScreens.find(pages.requireView(), "lease.pdf"));
        assertEquals(null, Shadows.shadowOf(pages.requireActivity()).getNextStartedActivity());
    }

    /** From the Files tab: the signer's sign document opens for her to sign, the sender's under its name. */
    @Test
    public void signDocumentOpensFromTheFilesTab() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        sentToAnn(client);
        for (String[] who : new String[][]{{"ann@example.com", "pw-a", "Sign"}, {"bo@example.com", "pw-b", "lease.pdf"}}) {
            assertTrue(ServiceTestAccounts.signIn(client, who[0], who[1]).isSuccess());
            Intent opened = PageScreen.tapFile(PageScreen.filesTab("Lease"), 1); // the sign document, after its file
            PagerActivity pager = Robolectric.buildActivity(PagerActivity.class, opened).setup().visible().get();
            ShadowLooper.idleMainLooper();
            PageScreen.layout(pager.getWindow().getDecorView());
            LaunchApp.screenshot(pager, "f8-files-tab-" + who[2] + ".png");
            assertNotNull(ConversationScreens.find(pager.getWindow().getDecorView(), who[2]));
        }
    }

    /** The signer's document, opened from the Files tab, still asks her to sign after the screen turns. */
    @Test
    public void signModeStaysAfterTheScreenTurns() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        sentToAnn(client);
        Intent opened = PageScreen.tapFile(PageScreen.filesTab("Lease"), 1);
        ActivityController<PagerActivity> pager = Robolectric.buildActivity(PagerActivity.class, opened).setup().visible();
        ShadowLooper.idleMainLooper();
        pager.recreate();
        ShadowLooper.idleMainLooper();
        PageScreen.layout(pager.get().getWindow().getDecorView());
        assertNotNull(ConversationScreens.find(pager.get().getWindow().getDecorView(), "Sign"));
    }

    /** Bo signed, Ann not yet: her Files tab row reads Bo's state as Signed and her own as her turn. */
    @Test
    public void filesTabReadsWhoSignedAndWhoseTurn() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        String[] sent = sent(client, "bo", "ann");
        assertTrue(ServiceTestAccounts.signIn(client, "bo@example.com", "pw-b").isSuccess());
        ApiRequest submit = new ApiRequest("SUBMIT_SIGNED_SIGNATURE_ELEMENTS");
        submit.setBinderId(sent[0]);
        submit.setItemId(sent[1]);
        assertTrue(client.send(submit, null).isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        RecyclerView files = PageScreen.filesTab("Lease").findViewById(R.id.files_list);
        PageScreen.layout(files);
        LaunchApp.screenshot((Activity) files.getContext(), "f8-files-tab-signed.png");
        ViewGroup signees = (ViewGroup) ConversationScreens.find(files.findViewHolderForAdapterPosition(1).itemView, "Bo B").getParent();
        assertNotNull(ConversationScreens.find(signees, "Signed"));
        signees = (ViewGroup) ConversationScreens.find(files.findViewHolderForAdapterPosition(1).itemView, "Ann A").getParent();
        assertNotNull(ConversationScreens.find(signees, "Your turn to sign"));
    }

    /** Two documents in one chat, the lease to Bo and the plan to Ann: each lists and asks only its own signer. */
    @Test
    public void eachDocumentListsOnlyItsOwnSigners() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        String board = sent(client, "bo")[0];
        String ann = ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").getData().getString("user_id");
        String bo = ServiceTestAccounts.signIn(client, "bo@example.com", "pw-b").getData().getString("user_id");
        send(client, board, "plan.pdf", ann, bo, "ann");
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        OpenChat.ChatActivity chat = PageScreen.filesTab("Lease");
        RecyclerView files = chat.findViewById(R.id.files_list);
        PageScreen.layout(files);
        LaunchApp.screenshot(chat, "f8-two-documents.png");
        View lease = files.findViewHolderForAdapterPosition(2).itemView, plan = files.findViewHolderForAdapterPosition(3).itemView;
        assertNotNull(ConversationScreens.find(lease, "Bo B"));
        assertEquals(null, ConversationScreens.find(lease, "Ann A"));
        assertEquals(null, ConversationScreens.find(plan, "Bo B"));
        assertNotNull(ConversationScreens.find(plan, "Your turn to sign"));
        // the lease opens for her to read, with no Sign
        PagerActivity pager = Robolectric.buildActivity(PagerActivity.class, PageScreen.tapFile(chat, 2)).setup().visible().get();
        ShadowLooper.idleMainLooper();
        PageScreen.layout(pager.getWindow().getDecorView());
        LaunchApp.screenshot(pager, "f8-two-documents-lease.png");
        assertNotNull(ConversationScreens.find(pager.getWindow().getDecorView(), "lease.pdf"));
        assertEquals(null, ConversationScreens.find(pager.getWindow().getDecorView(), "Sign"));
    }

    /** Not signing in order: the second signer signs while the first has not yet. */
    @Test
    public void secondSignerSignsFirstWithoutOrder() throws Exception {
        sent(ServiceTestAccounts.freshService(), "bo", "ann");
        PageViewFragment2 pages = openFromActionsTab(true);
        assertNotNull(ConversationScreens.find(pages.requireView(), "Sign"));
    }
}
