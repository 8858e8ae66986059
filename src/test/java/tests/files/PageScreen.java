package tests.files;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.ui.pageview.PageViewFragment2;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.summitven.R;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.protocol.ApiRequest;
import tests.start.LaunchApp;
import tests.home.TimelineTabTest;

/** From the launcher: the Chats tab, a chat, its files tab, a file row; the screens reached on the way. */
final class PageScreen {
    private PageScreen() {
    }

    static String upload(ApiClient client, String board, String name, String content) {
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(board);
        upload.addParam("name", name);
        upload.addParam("content", content);
        return client.send(upload, null).getData().getString("id");
    }

    /** Launches, opens the chat from the Chats tab and shows its files tab. */
    static OpenChat.ChatActivity filesTab(String chat) throws Exception {
        MainActivity main = (MainActivity) LaunchApp.launch();
        TimelineTabTest.row(main, chat).performClick();
        OpenChat.ChatActivity screen = Robolectric.buildActivity(OpenChat.ChatActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        TabLayout tabs = screen.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getId() == 1) tabs.getTabAt(i).view.performClick();
        }
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Taps the files tab's row at the position and opens the screen it starts. */
    static Intent tapFile(OpenChat.ChatActivity chat, int position) {
        RecyclerView files = chat.findViewById(R.id.files_list);
        layout(files);
        files.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(chat).getNextStartedActivity();
    }

    /** The page screen pages() opened last. */
    static ActivityController<PagerActivity> shown;

    static PageViewFragment2 pages(OpenChat.ChatActivity chat, int position) {
        Intent opened = tapFile(chat, position);
        assertEquals(PagerActivity.class.getName(), opened.getComponent().getClassName());
        shown = Robolectric.buildActivity(PagerActivity.class, opened).setup().visible();
        PagerActivity pager = shown.get();
        ShadowLooper.idleMainLooper();
        layout(pager.getWindow().getDecorView());
        return (PageViewFragment2) pager.getSupportFragmentManager().findFragmentByTag("PageView");
    }

    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
    }

    static ViewPager pager(View view) {
        if (view instanceof ViewPager) return (ViewPager) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewPager found = pager(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
