package partf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.BinderFileVO;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.binder.view.MultiPageFragment;
import app.config.IdRes;
import app.core.AppContext;
import app.meet.ServiceTestAccounts;
import app.model.Page;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import event.BusEvent;
import parcel.ParcelUtils;

/** F3: the pages of an uploaded file are listed, and the page picked goes back to the app. */
@RunWith(RobolectricTestRunner.class)
public class FilePagesTest {
    private final List<BusEvent> posted = new ArrayList<>();

    @Subscribe
    public void onEvent(BusEvent event) {
        posted.add(event);
    }

    @Test
    public void uploadedFileShowsItsPagesAndPickedPageIsPosted() {
        if (!AppContext.isInitialized()) {
            AppContext.init(RuntimeEnvironment.getApplication());
        }
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Site plans");
        String boardId = client.send(create, null).getData().getString("board_id");
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(boardId);
        upload.addParam("name", "floor-plan.pdf");
        upload.addParam("page_count", 3L);
        ApiResponse uploaded = client.send(upload, null);
        assertTrue(uploaded.toString(), uploaded.isSuccess());
        String fileId = uploaded.getData().getString("id");
        List<String> pageIds = uploaded.getData().getStringList("pages");

        BinderFileVO vo = new BinderFileVO();
        vo.setObjectId(boardId);
        vo.setItemId(fileId);
        Bundle args = new Bundle();
        args.putParcelable("vo", ParcelUtils.wrap(vo));
        Intent intent = ActivityNavigator.buildIntent(RuntimeEnvironment.getApplication(), MXStackActivity.class,
                MultiPageFragment.class.getName(), args, null);
        EventBus.getDefault().register(this);
        try {
            ActivityController<MXStackActivity> controller = Robolectric.buildActivity(MXStackActivity.class, intent).setup();
            RecyclerView grid = controller.get().findViewById(IdRes.pages_container);
            assertEquals(3, grid.getAdapter().getItemCount());
            ShadowLooper.idleMainLooper();
            grid.measure(0, 0);
            grid.layout(0, 0, 1080, 1920);
            grid.findViewHolderForAdapterPosition(1).itemView.performClick();

            assertEquals(1, posted.size());
            assertEquals(169, posted.get(0).getType());
            assertEquals(pageIds.get(1), ((Page) posted.get(0).getData()).getId());
            assertTrue(controller.get().isFinishing());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}
