package partg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.config.IdRes;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;
import contentlibrary.ContentLibraryListFragment;

/**
 * G2.4: the content library opens in its stacked screen for a conversation, with its toolbar and
 * search, and tells an empty library apart from a list.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentLibraryScreenTest {

    @Test
    public void emptyLibraryShowsItsEmptyText() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        String board = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Deal"), null).getData().getString("board_id");

        Bundle args = new Bundle();
        args.putString("binder_id", board);
        Intent intent = ActivityNavigator.buildIntent(RuntimeEnvironment.getApplication(), MXStackActivity.class,
                ContentLibraryListFragment.class.getName(), args, "content_library");
        MXStackActivity activity = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        for (int i = 0; i < 10; i++) ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);

        Fragment library = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContentLibraryListFragment) library = f;
        }
        assertNotNull(library);
        View root = library.requireView();
        assertNotNull(root.findViewById(IdRes.toolbar));
        assertEquals(View.VISIBLE, root.findViewById(IdRes.tv_empty).getVisibility());
        assertEquals(View.GONE, root.findViewById(IdRes.recyclerView).getVisibility());
    }
}
