package tests.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pageview.PageDetailActionPanel;
import com.belrazo.binder.ui.pageview.PageViewFragment2;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.mepsdk.domain.OpenChat;
import com.talmelor.summitven.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.element.ElementInfo;
import app.model.BinderFile;
import app.model.Room;
import drawing.ToolType;
import event.BusEvent;
import app.meet.ServiceTestAccounts;
import tests.start.LaunchApp;
import tests.home.TimelineTabTest;

/**
 * The page screen's More > Annotate takes the page for annotating and shows the annotation
 * tools; a stroke drawn with the pen and saved is kept with the page. More > Add annotation opens
 * the page with the pen out; Sign and then Annotate on the first screen show the tools. Undo and
 * Redo under Save take back and put back the latest stroke not saved yet; the text tool puts typed
 * words where the page is tapped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotateFromMenuTest {

    @Test
    public void annotateShowsTheTools() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "an@example.com", "pw", "An", "A").isSuccess());
        String board = TimelineTabTest.createChat(client, "Plans");
        PageScreen.upload(client, board, "notes.txt", "first floor");
        OpenChat.ChatActivity chat = PageScreen.filesTab("Plans");
        PageViewFragment2 pages = PageScreen.pages(chat, 0);
        PageDetailActionPanel panel = pages.requireView().findViewById(R.id.action_panel);
        assertFalse(panel.isAnnotationMode());

        ShareFileOutTest.tapMore(pages, R.string.annotate);
        PageScreen.layout(pages.requireActivity().getWindow().getDecorView());
        LaunchApp.screenshot(pages.requireActivity(), "f4-annotate.png");
        assertTrue(panel.isAnnotationMode());
        assertTrue(pages.requireView().findViewById(R.id.tool_container).isShown());

        // the pen picked, a stroke drawn on the page, then Save: the stroke is one of the page's elements
        View root = pages.requireActivity().getWindow().getDecorView();
        root.findViewById(R.id.tool_points).performClick();
        PageFragment page = pages.getPrimaryFragment2();
        View surface = page.requireView();
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200f, 150f, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300f, 120f, 0));
        assertTrue(PageAnnotationElementsTest.elementData(client, board, page.getPageId()).isEmpty());
        View save = root.findViewById(R.id.preview_color);
        assertTrue(save.isShown());
        save.performClick();
        ShadowLooper.idleMainLooper();
        List<String> saved = PageAnnotationElementsTest.elementData(client, board, page.getPageId());
        assertEquals(1, saved.size());
        assertTrue(saved.get(0), saved.get(0).contains("points=\"100.0,100.0 200.0,150.0 300.0,120.0\""));

        // Done ends annotating (the saved stroke stays); the screen pauses, and back leaves it;
        // the file opened again shows the stroke
        View done = root.findViewById(R.id.confirm_button);
        assertTrue(done.isShown());
        LaunchApp.screenshot(pages.requireActivity(), "f4-save.png");
        done.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(panel.isAnnotationMode());
        PageScreen.shown.pause().resume();
        pages.requireActivity().onBackPressed();
        assertTrue(pages.requireActivity().isFinishing());
        PageViewFragment2 again = PageScreen.pages(chat, 0);
        LaunchApp.screenshot(again.requireActivity(), "f4-saved.png");
        List<ElementInfo> shown = again.getPrimaryFragment2().getElements();
        assertEquals(1, shown.size());
        assertEquals("100.0,100.0 200.0,150.0 300.0,120.0", shown.get(0).getAttribute("points"));
    }

    @Test
    public void undoTakesBackTheLatestStrokeAndRedoPutsItBack() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "un@example.com", "pw", "Un", "A").isSuccess());
        String board = TimelineTabTest.createChat(client, "Plans");
        PageScreen.upload(client, board, "notes.txt", "first floor");
        PageViewFragment2 pages = PageScreen.pages(PageScreen.filesTab("Plans"), 0);
        ShareFileOutTest.tapMore(pages, R.string.annotate);
        View root = pages.requireActivity().getWindow().getDecorView();
        root.findViewById(R.id.tool_points).performClick();
        PageFragment page = pages.getPrimaryFragment2();
        View undo = root.findViewById(R.id.undo);
        View redo = root.findViewById(R.id.redo);
        assertTrue(undo.isShown() && redo.isShown());
        assertFalse(undo.isEnabled());

        // two strokes; Undo takes back the second, Redo puts it back, Save keeps both
        for (float y : new float[]{100f, 300f}) {
            long t = SystemClock.uptimeMillis();
            page.requireView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, y, 0));
            page.requireView().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300f, y, 0));
        }
        assertTrue(undo.isEnabled());
        undo.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, page.getElements().size());
        assertEquals("100.0,100.0 300.0,100.0", page.getElements().get(0).getAttribute("points"));
        PageScreen.layout(root);
        LaunchApp.screenshot(pages.requireActivity(), "f4-undo.png");
        assertTrue(redo.isEnabled());
        redo.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, page.getElements().size());
        assertFalse(redo.isEnabled());
        root.findViewById(R.id.preview_color).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, PageAnnotationElementsTest.elementData(client, board, page.getPageId()).size());
        assertFalse(undo.isEnabled());
    }

    /** A saved stroke, tapped and copied: the copy is drawn 10 right and below it, not over it. */
    @Test
    public void aCopiedStrokeIsDrawnBesideTheOriginal() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "co@example.com", "pw", "Co", "A").isSuccess());
        String board = TimelineTabTest.createChat(client, "Plans");
        PageScreen.upload(client, board, "notes.txt", "first floor");
        PageViewFragment2 pages = PageScreen.pages(PageScreen.filesTab("Plans"), 0);
        ShareFileOutTest.tapMore(pages, R.string.annotate);
        View root = pages.requireActivity().getWindow().getDecorView();
        root.findViewById(R.id.tool_points).performClick();
        PageFragment page = pages.getPrimaryFragment2();
        long t = SystemClock.uptimeMillis();
        page.requireView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0));
        page.requireView().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300f, 120f, 0));
        root.findViewById(R.id.preview_color).performClick();
        root.findViewById(R.id.confirm_button).performClick();
        ShadowLooper.idleMainLooper();

        page.requireView().dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200f, 110f, 0));
        page.onSecondaryAction();
        ShadowLooper.idleMainLooper();
        assertEquals(2, page.getElements().size());
        assertEquals("110.0,110.0 310.0,130.0", page.getElements().get(1).getAttribute("points"));
    }

    @Test
    public void textToolPutsTheTypedWordsOnThePage() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "tx@example.com", "pw", "Tx", "A").isSuccess());
        String board = TimelineTabTest.createChat(client, "Plans");
        PageScreen.upload(client, board, "notes.txt", "first floor");
        PageViewFragment2 pages = PageScreen.pages(PageScreen.filesTab("Plans"), 0);
        ShareFileOutTest.tapMore(pages, R.string.annotate);
        View root = pages.requireActivity().getWindow().getDecorView();
        root.findViewById(R.id.tool_text).performClick();
        PageFragment page = pages.getPrimaryFragment2();
        long t = SystemClock.uptimeMillis();
        page.requireView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200f, 400f, 0));
        page.requireView().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200f, 400f, 0));
        ShadowLooper.idleMainLooper();

        // the words asked for, typed and confirmed, stand on the page and are saved with it
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        edit(ask.getWindow().getDecorView()).setText("Exit here");
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Exit here", page.getElements().get(0).getAttribute("data-text"));
        PageScreen.layout(root);
        LaunchApp.screenshot(pages.requireActivity(), "f4-text.png");
        List<String> saved = PageAnnotationElementsTest.elementData(client, board, page.getPageId());
        assertEquals(1, saved.size());
        assertTrue(saved.get(0), saved.get(0).contains("data-text=\"Exit here\""));
    }

    static android.widget.EditText edit(View v) {
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.widget.EditText found = edit(((android.view.ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void addAnnotationOpensThePageWithThePenOut() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ad@example.com", "pw", "Ad", "A").isSuccess());
        String board = TimelineTabTest.createChat(client, "Plans");
        PageScreen.upload(client, board, "notes.txt", "first floor");
        PageViewFragment2 pages = PageScreen.pages(PageScreen.filesTab("Plans"), 0);

        ShareFileOutTest.tapMore(pages, R.string.add_annotation);
        Intent opened = Shadows.shadowOf(pages.requireActivity()).getNextStartedActivity();
        PagerActivity annotating = Robolectric.buildActivity(PagerActivity.class, opened).setup().visible().get();
        ShadowLooper.idleMainLooper();
        PageScreen.layout(annotating.getWindow().getDecorView());
        LaunchApp.screenshot(annotating, "f4-add-annotation.png");
        PageViewFragment2 page = (PageViewFragment2) annotating.getSupportFragmentManager().findFragmentByTag("PageView");
        assertNotEquals(ToolType.None, page.getPrimaryFragment2().getCurrentTool());
        assertTrue(annotating.findViewById(R.id.preview_color).isShown());

        // back on the first page screen, Sign and then Annotate: the annotation tools are out
        ShareFileOutTest.tapMore(pages, R.string.sign);
        ShareFileOutTest.tapMore(pages, R.string.annotate);
        PageScreen.layout(pages.requireActivity().getWindow().getDecorView());
        LaunchApp.screenshot(pages.requireActivity(), "f4-sign-annotate.png");
        assertTrue(pages.requireView().findViewById(R.id.tool_container).isShown());
    }

    /** A file opened to edit its web doc opens on the page screen, which takes its page for editing. */
    @Test
    public void autoEditOfAFileOpensItsPage() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "we@example.com", "pw", "We", "A").isSuccess());
        String board = TimelineTabTest.createChat(client, "Docs");
        String file = PageScreen.upload(client, board, "plan.html", "<p>plan</p>");
        PageScreen.filesTab("Docs");
        Intent edit = PagerActivity.getAutoEditWebDocIntent(RuntimeEnvironment.getApplication(), new Room(board),
                new BinderFile(board, file), true);
        EventBus.getDefault().register(this);
        try {
            Robolectric.buildActivity(PagerActivity.class, edit).setup().visible();
            ShadowLooper.idleMainLooper();
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertTrue("the page is taken for editing (event 233): " + events, events.contains(233));
    }

    private final List<Integer> events = new ArrayList<>();

    @Subscribe
    public void onEvent(BusEvent event) {
        events.add(event.getType());
    }
}
