package partf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.files.WorkFlowFilesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.config.IdRes;
import app.core.AppContext;
import app.meet.ServiceTestAccounts;
import app.model.UserBinder;
import app.protocol.ApiRequest;

/** F1: a chat's files are listed on its file screen, and tapping one opens its pages. */
@RunWith(RobolectricTestRunner.class)
public class FileListScreenTest {

    @Test
    public void chatFilesAreListedAndOneOpensOnItsPages() {
        if (!AppContext.isInitialized()) {
            AppContext.init(RuntimeEnvironment.getApplication());
        }
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Site");
        String userBoard = client.send(create, null).getData().getString("id");
        UserBinder binder = new UserBinder();
        binder.setId(userBoard);
        binder.setIdentifier(client.getUserId());
        for (String name : new String[] {"plan.pdf", "photo.jpg"}) {
            ApiRequest upload = new ApiRequest("UPLOAD_FILE");
            upload.setBinderId(binder.getBoardId());
            upload.addParam("name", name);
            upload.addParam("page_count", 1L);
            assertTrue(client.send(upload, null).isSuccess());
        }

        Intent intent = WorkFlowFilesActivity.createIntent(RuntimeEnvironment.getApplication(), binder, null);
        WorkFlowFilesActivity activity = Robolectric.buildActivity(WorkFlowFilesActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(IdRes.recycler_view);
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        TextView title = list.getChildAt(0).findViewById(IdRes.item_title);
        assertTrue(title.getText().toString(), title.getText().toString().matches("plan.pdf|photo.jpg"));

        list.getChildAt(0).performClick();
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.belrazo.binder.ui.pageview.PagerActivity.class.getName(), opened.getComponent().getClassName());
    }
}
