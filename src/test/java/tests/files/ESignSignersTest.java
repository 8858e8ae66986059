package tests.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipDescription;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.util.ReflectionHelpers;

import app.api.ApiClient;
import app.binder.signee.SelectSignersFragment;
import app.binder.signee.SignFieldView;
import app.binder.signee.SigneeFinishFragment;
import app.meet.ServiceTestAccounts;
import app.model.Document2;
import app.model.SigningRequest;
import parcel.ParcelUtils;
import tests.actions.ConversationScreens;

/**
 * The page screen's More > New e-signature request copies the file as a sign file of the chat
 * and opens the e-sign screen's signer picker; the two members picked there become the document's
 * signees, and Next moves on to placing fields (type 1): a signature field dragged onto the page is
 * the signee picked in the bar, and Next there starts the request (in progress) and opens its finish step (type 3);
 * the sender's Actions tab then lists it, and her chat shows it sent for signing, her Files tab the sign document.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ESignSignersTest {

    @Test
    public void pickedSignerGetsAPlacedFieldAndTheRequestIsSent() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        String bob = ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bo", "B").getData().getString("user_id");
        String cy = ServiceTestAccounts.signUp(client, "cy@example.com", "pw-c", "Cy", "C").getData().getString("user_id");
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        String board = ConversationScreens.groupChat(client, "Lease", bob, cy);
        String file = PageScreen.upload(client, board, "lease.txt", "terms");
        PageViewFragment2 pages = PageScreen.pages(PageScreen.filesTab("Lease"), 0);

        ShareFileOutTest.tapMore(pages, R.string.esign_new);
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CreateSignActivity.class.getName(), started.getComponent().getClassName());
        CreateSignActivity sign = Robolectric.buildActivity(CreateSignActivity.class, started).setup().get();
        assertEquals("New e-signature request", sign.getSupportActionBar().getTitle().toString());
        ShadowLooper.idleMainLooper();

        // the file is copied as a sign file of the chat, and the signer picker opens on the copy
        Intent editor = Shadows.shadowOf(sign).getNextStartedActivity();
        BinderFileVO copy = ParcelUtils.unwrap(editor.getParcelableExtra("BinderFileVO"));
        assertEquals(board, copy.getObjectId());
        assertNotEquals(file, copy.getItemId());
        ESignActivity activity = Robolectric.buildActivity(ESignActivity.class, editor).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SelectSignersFragment);
        assertEquals("Choose signers", activity.getSupportActionBar().getTitle().toString());

        // add two signers, each picked in the member picker
        View picker = activity.getWindow().getDecorView();
        ConversationScreens.tap(picker, "Add signer");
        ConversationScreens.pickMember(activity, "Bo B");
        ConversationScreens.tap(picker, "Add signer");
        ConversationScreens.pickMember(activity, "Cy C");
        ConversationScreens.layout(activity);
        tests.start.LaunchApp.screenshot(activity, "f8-signers.png");
        assertNotNull(ConversationScreens.find(picker, "Cy C"));
        ConversationScreens.tap(picker, "Next");

        Document2 doc = new Document2();
        doc.setId(copy.getItemId());
        doc.setBinderId(board);
        List<SigningRequest> signees = doc.getSignees();
        assertEquals(2, signees.size());
        assertEquals(bob, signees.get(0).getActor().getUserId());
        assertEquals(cy, signees.get(1).getActor().getUserId());
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(ESignActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("arg_type", 0));

        // field placement: each signer picked in the bar gets a signature field dragged onto the page
        ESignActivity place = Robolectric.buildActivity(ESignActivity.class, next).setup().visible().get();
        ConversationScreens.layout(place);
        View root = place.getWindow().getDecorView();
        for (String signer : new String[]{"Bo B", "Cy C"}) {
            ((View) ConversationScreens.find(root, signer).getParent()).performClick();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            ConversationScreens.layout(place);
            View field = ConversationScreens.find(root, "Signature");
            while (!(field instanceof SignFieldView)) field = (View) field.getParent();
            field.performLongClick();
            View page = root.findViewById(R.id.binder_pager);
            page.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, field, "signature", 0, 0));
            page.dispatchDragEvent(drag(DragEvent.ACTION_DROP, field, "signature", page.getWidth() / 2f, page.getHeight() / 2f));
            page.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, field, "signature", 0, 0));
            ShadowLooper.idleMainLooper();
        }
        tests.start.LaunchApp.screenshot(place, "f8-place.png");
        assertEquals(1, doc.getSignees().get(0).getElementsCount());
        assertEquals(1, doc.getSignees().get(1).getElementsCount());
        assertTrue(doc.getSignees().get(0).getElements().get(0).getSvgTag().contains("60"));

        // Next creates the request: it is started (in progress) and its finish step opens
        while (Shadows.shadowOf(place).getNextStartedActivity() != null) {
            // what the screens opened before (the member picker) is left behind
        }
        ConversationScreens.tap(root, "Next");
        Intent create = Shadows.shadowOf(place).getNextStartedActivity();
        CreateSignActivity starting = Robolectric.buildActivity(CreateSignActivity.class, create).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(20, doc.getStatus());
        Intent finish = Shadows.shadowOf(starting).getNextStartedActivity();
        assertEquals(3, finish.getIntExtra("arg_type", 0));
        ESignActivity sent = Robolectric.buildActivity(ESignActivity.class, finish).setup().visible().get();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        ConversationScreens.layout(sent);
        tests.start.LaunchApp.screenshot(sent, "f8-sent.png");
        assertTrue(sent.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SigneeFinishFragment);

        // the sender's Actions tab lists the request she is waiting on
        while (Shadows.shadowOf(sent).getNextStartedActivity() != null) {
            // what the screens opened before is left behind
        }
        com.belrazo.mepsdk.internal.landing.MainActivity main = (com.belrazo.mepsdk.internal.landing.MainActivity) tests.start.LaunchApp.launch();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_actions);
        ShadowLooper.idleMainLooper();
        PageScreen.layout(main.getWindow().getDecorView());
        tests.start.LaunchApp.screenshot(main, "f8-sender-actions.png");
        assertNotNull(ConversationScreens.find(main.getWindow().getDecorView(), "lease.txt"));

        // her chat shows that she sent it for signing
        android.app.Activity chat = ConversationScreens.open("Lease");
        ConversationScreens.layout(chat);
        tests.start.LaunchApp.screenshot(chat, "f8-sender-chat.png");
        assertNotNull(ConversationScreens.find(chat.getWindow().getDecorView(), "Ann A sent lease.txt for signing"));

        // her Files tab lists the sign document beside the file it was made from
        ConversationScreens.tab(chat, "Files");
        ConversationScreens.layout(chat);
        tests.start.LaunchApp.screenshot(chat, "f8-sender-files.png");
        androidx.recyclerview.widget.RecyclerView files = chat.findViewById(R.id.files_list);
        assertEquals(2, files.getChildCount());
        for (int i = 0; i < 2; i++) assertEquals("lease.txt", ((android.widget.TextView) files.getChildAt(i).findViewById(R.id.title)).getText().toString());
    }

    /** The signer picker opened again on the sign file lists the signer chosen there before. */
    @Test
    public void reopenedPickerListsTheChosenSigner() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        String bob = ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bo", "B").getData().getString("user_id");
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        String board = ConversationScreens.groupChat(client, "Lease", bob);
        PageScreen.upload(client, board, "lease.txt", "terms");
        ShareFileOutTest.tapMore(PageScreen.pages(PageScreen.filesTab("Lease"), 0), R.string.esign_new);
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        CreateSignActivity sign = Robolectric.buildActivity(CreateSignActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        Intent editor = Shadows.shadowOf(sign).getNextStartedActivity();
        ESignActivity activity = Robolectric.buildActivity(ESignActivity.class, editor).setup().get();
        ShadowLooper.idleMainLooper();
        ConversationScreens.tap(activity.getWindow().getDecorView(), "Add signer");
        ConversationScreens.pickMember(activity, "Bo B");
        ConversationScreens.tap(activity.getWindow().getDecorView(), "Next");
        activity.finish();

        ESignActivity again = Robolectric.buildActivity(ESignActivity.class, editor).setup().get();
        ShadowLooper.idleMainLooper();
        ConversationScreens.layout(again);
        assertNotNull(ConversationScreens.find(again.getWindow().getDecorView(), "Bo B"));
    }

    /** What the platform hands the page when a field is dragged onto it. */
    private static DragEvent drag(int action, View from, String label, float x, float y) {
        DragEvent e = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(e, "mAction", action);
        ReflectionHelpers.setField(e, "mX", x);
        ReflectionHelpers.setField(e, "mY", y);
        ReflectionHelpers.setField(e, "mLocalState", from);
        ReflectionHelpers.setField(e, "mClipDescription", new ClipDescription(label, new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}));
        return e;
    }
}
