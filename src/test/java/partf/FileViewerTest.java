package partf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.pageview.PageViewFragment2;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.mepsdk.domain.OpenChat;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.config.IdRes;
import app.core.AppContext;
import app.meet.ServiceTestAccounts;
import app.model.UserBinder;
import app.protocol.ApiRequest;

/** F3: a file row of a chat's files tab opens the page viewer, which shows the file's pages. */
@RunWith(RobolectricTestRunner.class)
public class FileViewerTest {

    @Test
    public void fileRowOpensPagerWithTheFilesPages() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "vi@example.com", "pw", "Vi", "A").isSuccess());
        String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Plans"), null)
                .getData().getString("board_id");
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(boardId);
        upload.addParam("name", "floor.pdf");
        upload.addParam("page_count", 3L);
        assertTrue(client.send(upload, null).isSuccess());
        UserBinder binder = AppContext.getInstance().getChannelManager().getBinderById(boardId);

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        new OpenChat(from, null).openBinder(binder);
        ActivityController<OpenChat.ChatActivity> chat = Robolectric.buildActivity(OpenChat.ChatActivity.class,
                Shadows.shadowOf(from).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        TabLayout tabs = chat.get().findViewById(IdRes.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getId() == 1) tabs.selectTab(tabs.getTabAt(i));
        }
        ShadowLooper.idleMainLooper();
        RecyclerView files = chat.get().findViewById(IdRes.files_list);
        files.measure(0, 0);
        files.layout(0, 0, 1080, 1920);
        files.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent opened = Shadows.shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(PagerActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<PagerActivity> pager = Robolectric.buildActivity(PagerActivity.class, opened).setup();
        ShadowLooper.idleMainLooper();
        PageViewFragment2 pages = (PageViewFragment2) pager.get().getSupportFragmentManager().findFragmentByTag("PageView");
        androidx.viewpager.widget.ViewPager shown = find(pages.getView());
        assertEquals(3, shown.getAdapter().getCount());
        pager.destroy();
        chat.destroy();
    }

    private static androidx.viewpager.widget.ViewPager find(android.view.View view) {
        if (view instanceof androidx.viewpager.widget.ViewPager) return (androidx.viewpager.widget.ViewPager) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                androidx.viewpager.widget.ViewPager found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
