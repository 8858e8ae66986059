package partf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.ui.pageview.PageViewFragment2;
import com.belrazo.mepsdk.domain.OpenChat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import partc.LaunchApp;
import partd.TimelineTabTest;

/** F3: from the launcher, a file row of a chat's files tab opens the page screen, which shows the file's pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileViewerTest {

    @Test
    public void fileRowOpensThePagesAndSwipesToTheNext() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "vi@example.com", "pw", "Vi", "A").isSuccess());
        String board = TimelineTabTest.createChat(client, "Plans");
        PageScreen.upload(client, board, "notes.txt", "first floor");
        PageScreen.upload(client, board, "roof.txt", "roof");

        OpenChat.ChatActivity chat = PageScreen.filesTab("Plans");
        PageViewFragment2 pages = PageScreen.pages(chat, 0);
        ViewPager shown = PageScreen.pager(pages.getView());
        assertTrue("pager height " + shown.getHeight(), shown.getHeight() > 1000);
        LaunchApp.screenshot(pages.requireActivity(), "f3-pages.png");
        int count = shown.getAdapter().getCount();
        assertTrue("pages " + count, count >= 1);
        shown.setCurrentItem(count - 1);
        ShadowLooper.idleMainLooper();
        assertEquals(count - 1, shown.getCurrentItem());
    }
}
