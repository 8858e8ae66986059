package partf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.ui.pageview.PageDetailActionPanel;
import com.belrazo.binder.ui.pageview.PageViewFragment2;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import partc.LaunchApp;
import partd.TimelineTabTest;

/** F4: the page screen's More > Annotate takes the page for annotating and shows the annotation tools. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotateFromMenuTest {

    @Test
    public void annotateShowsTheTools() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "an@example.com", "pw", "An", "A").isSuccess());
        String board = TimelineTabTest.createChat(client, "Plans");
        PageScreen.upload(client, board, "notes.txt", "first floor");
        PageViewFragment2 pages = PageScreen.pages(PageScreen.filesTab("Plans"), 0);
        PageDetailActionPanel panel = pages.requireView().findViewById(R.id.action_panel);
        assertFalse(panel.isAnnotationMode());

        ShareFileOutTest.tapMore(pages, R.string.annotate);
        PageScreen.layout(pages.requireActivity().getWindow().getDecorView());
        LaunchApp.screenshot(pages.requireActivity(), "f4-annotate.png");
        assertTrue(panel.isAnnotationMode());
        assertTrue(pages.requireView().findViewById(R.id.tool_container).isShown());
    }
}
