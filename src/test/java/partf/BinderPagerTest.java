package partf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.BinderPagerAdapter;
import com.belrazo.binder.ui.pager.PagerArgs;

import app.api.ApiClient;
import app.core.AppContext;
import app.meet.ServiceTestAccounts;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.Room;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

/** F3: the page pager on screen shows one page per page of the opened file, starting at the first, and swipes through them. */
@RunWith(RobolectricTestRunner.class)
public class BinderPagerTest {

    @Test
    public void pagerShowsTheFilesPagesInOrder() {
        if (!AppContext.isInitialized()) {
            AppContext.init(RuntimeEnvironment.getApplication());
        }
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Site plans"), null)
                .getData().getString("board_id");
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(boardId);
        upload.addParam("name", "plan.pdf");
        upload.addParam("page_count", 3L);
        ApiResponse plan = client.send(upload, null);
        String fileId = plan.getData().getString("id");
        List<String> pageIds = plan.getData().getStringList("pages");

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BinderPager pager = new BinderPager(activity, null);
        pager.setId(View.generateViewId());
        PagerArgs args = new PagerArgs();
        args.setFolder(new Room(boardId));
        args.setCurrentFile(new Attachment(boardId, fileId));
        args.setCurrentPage(new BinderFile(boardId, fileId));
        pager.setTag(args);
        BinderPagerAdapter adapter = new BinderPagerAdapter(activity.getSupportFragmentManager());
        pager.setAdapter(adapter);
        activity.setContentView(pager);
        ShadowLooper.idleMainLooper();

        assertEquals(3, adapter.getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(pageIds.get(0), ((PageFragment) adapter.getPrimaryFragment()).getPage().getId());

        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        assertEquals(pageIds.get(2), ((PageFragment) adapter.getPrimaryFragment()).getPage().getId());
    }
}
