package tests.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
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
import app.protocol.ResponseData;

/**
 * On a page of the page pager, a sign field placed on the page is saved as one of that page's
 * elements; a tap on it selects it, its copy is saved beside it, and deleting the selection
 * removes it from the page again.
 */
@RunWith(RobolectricTestRunner.class)
public class PageAnnotationElementsTest {

    static List<String> elementData(ApiClient client, String boardId, String pageId) {
        ApiRequest list = new ApiRequest("RETRIEVE_LIST");
        list.setBinderId(boardId);
        list.addParam("property", "elements");
        List<String> data = new ArrayList<>();
        for (ResponseData d : client.send(list, null).getData().getList("elements")) {
            if (pageId.equals(d.getString("page_id"))) data.add(d.getString("svg_tag"));
        }
        return data;
    }

    @Test
    public void placedFieldIsSavedCopiedAndDeletedOnThePage() {
        if (!AppContext.isInitialized()) {
            AppContext.init(RuntimeEnvironment.getApplication());
        }
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Lease"), null)
                .getData().getString("board_id");
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(boardId);
        upload.addParam("name", "lease.pdf");
        upload.addParam("page_count", 2L);
        ApiResponse lease = client.send(upload, null);
        String fileId = lease.getData().getString("id");
        String secondPage = lease.getData().getStringList("pages").get(1);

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
        pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();

        PageFragment page = (PageFragment) adapter.getPrimaryFragment();
        assertEquals(secondPage, page.getPage().getId());

        page.addField(60, 30f, 50f, 120f, 40f);
        ShadowLooper.idleMainLooper();
        List<String> saved = elementData(client, boardId, secondPage);
        assertEquals(1, saved.size());
        assertTrue(saved.get(0), saved.get(0).contains("data-field-type=\"60\"") && saved.get(0).contains("width=\"120.0\""));
        assertEquals(1, page.getElements().size());

        // a tap inside the field selects it; its copy lands 10 to the right and below
        long now = SystemClock.uptimeMillis();
        page.requireView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60f, 70f, 0));
        page.onSecondaryAction();
        ShadowLooper.idleMainLooper();
        saved = elementData(client, boardId, secondPage);
        assertEquals(2, saved.size());
        assertTrue(saved.get(1), saved.get(1).contains("x=\"40.0\"") && saved.get(1).contains("y=\"60.0\""));

        // the copy is now the selection: deleting it leaves the first field only
        page.deleteSelected();
        ShadowLooper.idleMainLooper();
        saved = elementData(client, boardId, secondPage);
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).contains("x=\"30.0\""));
        assertEquals(1, page.getElements().size());
    }
}
