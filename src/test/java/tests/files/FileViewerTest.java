package tests.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.ui.pageview.PageViewFragment2;
import com.belrazo.mepsdk.domain.OpenChat;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import tests.start.LaunchApp;
import tests.home.TimelineTabTest;

/** From the launcher, a file row of a chat's files tab opens the page screen on the file's pages: its name, each page's image and its place among the file's pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileViewerTest {

    @Test
    public void fileRowOpensThePagesAndCountsThemPerFile() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "vi@example.com", "pw", "Vi", "A").isSuccess());
        String board = TimelineTabTest.createChat(client, "Plans");
        // a PDF of two pages
        String pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                + "2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\n"
                + "4 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\n"
                + "trailer<</Root 1 0 R>>\n%%EOF\n";
        java.io.File file = java.io.File.createTempFile("floor", ".pdf");
        java.nio.file.Files.write(file.toPath(), pdf.getBytes("ISO-8859-1"));
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(board);
        upload.addParam("name", "floor.pdf");
        upload.addParam("path", android.net.Uri.fromFile(file).toString());
        client.send(upload, null);

        // a text file of three pages after it: the chat's pager holds all their pages
        ApiRequest notes = new ApiRequest("UPLOAD_FILE");
        notes.setBinderId(board);
        notes.addParam("name", "notes.txt");
        notes.addParam("content", "first floor");
        notes.addParam("page_count", 3L);
        client.send(notes, null);
        // a photo last: its one page is the photo itself
        java.io.File photo = java.io.File.createTempFile("site", ".png");
        android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        red.eraseColor(android.graphics.Color.RED);
        try (java.io.OutputStream out = new java.io.FileOutputStream(photo)) {
            red.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        ApiRequest site = new ApiRequest("UPLOAD_FILE");
        site.setBinderId(board);
        site.addParam("name", "site.png");
        site.addParam("path", android.net.Uri.fromFile(photo).toString());
        client.send(site, null);

        OpenChat.ChatActivity chat = PageScreen.filesTab("Plans");
        PageViewFragment2 pages = PageScreen.pages(chat, 1);
        ViewPager shown = PageScreen.pager(pages.getView());
        // the pages load off the main thread: lay the screen out again once they are in
        for (int i = 0; i < 50 && shown.getHeight() <= 1000; i++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            PageScreen.layout(pages.requireActivity().getWindow().getDecorView());
        }
        assertTrue("pager height " + shown.getHeight(), shown.getHeight() > 1000);
        assertEquals(6, shown.getAdapter().getCount());
        shown.setCurrentItem(shown.getCurrentItem() + 1);
        // the page's image comes in from the file (Glide loads it off the main thread)
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        View root = pages.requireActivity().getWindow().getDecorView();
        PageScreen.layout(root);
        LaunchApp.screenshot(pages.requireActivity(), "f3-pages.png");
        assertEquals("notes.txt", ((AppCompatActivity) pages.requireActivity()).getSupportActionBar().getTitle());
        assertEquals("Page 2 of 3", ((TextView) root.findViewById(R.id.pagination_title)).getText().toString());
        assertFalse(root.findViewById(R.id.tv_clip_time).isShown());
        assertFalse("no hint, so no hint's Close", root.findViewById(R.id.hint_close).isShown());
        ViewGroup onPage = (ViewGroup) pages.getPrimaryFragment2().requireView();
        for (int i = 0; i < onPage.getChildCount(); i++) {
            assertFalse("the counter alone numbers the page", onPage.getChildAt(i) instanceof TextView);
        }
        assertNotNull(((ImageView) ((ViewGroup) pages.getPrimaryFragment2().requireView()).getChildAt(0)).getDrawable());
        // More > File info reads the page's file
        ShareFileOutTest.tapMore(pages, R.string.file_info);
        android.app.Activity info = org.robolectric.Robolectric.buildActivity(com.belrazo.binder.ui.common.MXStackActivity.class,
                org.robolectric.Shadows.shadowOf(pages.requireActivity()).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ViewGroup shownInfo = (ViewGroup) ((ViewGroup) info.findViewById(R.id.mx_stack_container)).getChildAt(0);
        String read = ((TextView) shownInfo.getChildAt(1)).getText().toString();
        assertTrue(read, read.startsWith("notes.txt\n3 page(s)"));
        androidx.appcompat.widget.Toolbar bar = (androidx.appcompat.widget.Toolbar) shownInfo.getChildAt(0);
        assertEquals("File info", bar.getTitle());
        PageScreen.layout(info.getWindow().getDecorView());
        LaunchApp.screenshot(info, "f3-file-info.png");
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.widget.ImageButton) bar.getChildAt(i).performClick();
        }
        assertTrue("back closes it", info.isFinishing());

        shown.setCurrentItem(5);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        PageScreen.layout(root);
        LaunchApp.screenshot(pages.requireActivity(), "f3-photo-page.png");
        android.graphics.Bitmap seen = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.drawable.Drawable page = ((ImageView) ((ViewGroup) pages.getPrimaryFragment2().requireView()).getChildAt(0)).getDrawable();
        page.setBounds(0, 0, 4, 4);
        page.draw(new android.graphics.Canvas(seen));
        assertEquals(android.graphics.Color.RED, seen.getPixel(2, 2));
    }

    /** From the launcher: a tap on the page counter shows the file's pages; the page picked there is shown. */
    @Test
    public void pageCounterOpensThePagesAndShowsThePickedOne() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "pg@example.com", "pw", "Pg", "A").isSuccess());
        String board = TimelineTabTest.createChat(client, "Plans");
        ApiRequest notes = new ApiRequest("UPLOAD_FILE");
        notes.setBinderId(board);
        notes.addParam("name", "notes.txt");
        notes.addParam("content", "first floor");
        notes.addParam("page_count", 3L);
        client.send(notes, null);
        PageViewFragment2 pages = PageScreen.pages(PageScreen.filesTab("Plans"), 0);
        View root = pages.requireActivity().getWindow().getDecorView();
        TextView counter = root.findViewById(R.id.pagination_title);
        assertEquals("Page 1 of 3", counter.getText().toString());

        root.findViewById(R.id.pagination_view).performClick();
        ShadowLooper.idleMainLooper();
        android.app.Activity grid = org.robolectric.Robolectric.buildActivity(com.belrazo.binder.ui.common.MXStackActivity.class,
                org.robolectric.Shadows.shadowOf(pages.requireActivity()).getNextStartedActivity()).setup().visible().get();
        ShadowLooper.idleMainLooper();
        PageScreen.layout(grid.getWindow().getDecorView());
        LaunchApp.screenshot(grid, "f3-page-grid.png");
        androidx.recyclerview.widget.RecyclerView shown = grid.findViewById(R.id.pages_container);
        assertEquals(3, shown.getAdapter().getItemCount());
        assertEquals("notes.txt", ((androidx.appcompat.widget.Toolbar) grid.findViewById(R.id.toolbar)).getTitle());
        shown.findViewHolderForAdapterPosition(2).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(grid.isFinishing());
        assertEquals("Page 3 of 3", counter.getText().toString());
    }

    /** From the launcher: the page bar's Tools button hides the bars; a tap on the page brings them back. */
    @Test
    public void toolsButtonHidesTheBarsAndATapOnThePageBringsThemBack() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "tb@example.com", "pw", "Tb", "A").isSuccess());
        String board = TimelineTabTest.createChat(client, "Plans");
        PageScreen.upload(client, board, "notes.txt", "first floor");
        PageViewFragment2 pages = PageScreen.pages(PageScreen.filesTab("Plans"), 0);
        View root = pages.requireActivity().getWindow().getDecorView();
        View bar = root.findViewById(R.id.main_panel);
        assertTrue(bar.isShown());

        root.findViewById(R.id.panel_toggle).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(bar.isShown());

        ViewPager shown = PageScreen.pager(pages.getView());
        long t = SystemClock.uptimeMillis();
        shown.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500f, 800f, 0));
        shown.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 500f, 800f, 0));
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(bar.isShown());
    }
}
