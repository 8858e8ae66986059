package tests.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import com.belrazo.binder.ui.pager.PagerArgs;
import com.belrazo.binder.ui.pager.PagerPresenter;
import com.belrazo.binder.ui.pager.PagerView;

import app.api.ApiClient;
import app.core.AppContext;
import app.meet.ServiceTestAccounts;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.Item;
import app.model.Page;
import app.model.Room;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

/** The page pager shows the pages of the file opened, selects its first page, and follows changes to them. */
@RunWith(RobolectricTestRunner.class)
public class PagerPagesTest {

    static final class RecordingView implements PagerView {
        List<Item> shown = new ArrayList<>();
        List<Object> updated = new ArrayList<>();
        List<Object> added = new ArrayList<>();
        List<Object> removed = new ArrayList<>();
        Item selected;

        @Override public void setListItems(List<Item> items) { shown = new ArrayList<>(items); }
        @Override public <T> void updateItems(List<T> items) { if (items != null) updated.addAll(items); }
        @Override public <T> void addItems(List<T> items) { if (items != null) added.addAll(items); }
        @Override public <T> void removeItems(List<T> items) { if (items != null) removed.addAll(items); }
        @Override public void showLoading() { }
        @Override public void hideLoading() { }
        @Override public void showEmpty() { }
        @Override public void selectPage(Item page) { selected = page; }
    }

    private static ApiResponse upload(ApiClient client, String boardId, String name, long pages) {
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(boardId);
        upload.addParam("name", name);
        upload.addParam("page_count", pages);
        return client.send(upload, null);
    }

    private static List<String> ids(List<? extends Object> items) {
        List<String> ids = new ArrayList<>();
        for (Object i : items) ids.add(((Item) i).getId());
        return ids;
    }

    @Test
    public void pagerShowsTheOpenedFilesPagesAndFollowsTheirChanges() {
        if (!AppContext.isInitialized()) {
            AppContext.init(RuntimeEnvironment.getApplication());
        }
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Site plans");
        String boardId = client.send(create, null).getData().getString("board_id");
        ApiResponse plan = upload(client, boardId, "plan.pdf", 3);
        List<String> otherPages = upload(client, boardId, "other.pdf", 2).getData().getStringList("pages");
        String fileId = plan.getData().getString("id");
        List<String> pageIds = plan.getData().getStringList("pages");

        PagerArgs args = new PagerArgs();
        args.setFolder(new Room(boardId));
        args.setCurrentFile(new Attachment(boardId, fileId));
        args.setCurrentPage(new BinderFile(boardId, fileId));
        PagerPresenter presenter = new PagerPresenter();
        presenter.initialize(args);
        RecordingView view = new RecordingView();
        presenter.attachView(view);
        presenter.onStateChanged(true);
        ShadowLooper.idleMainLooper();

        assertEquals(pageIds, ids(view.shown));
        assertEquals(pageIds.get(0), view.selected.getId());

        // a change to a page of the opened file reaches the pager; pages of other files do not
        ApiRequest rotate = new ApiRequest("BOARD_UPDATE_PAGE");
        rotate.setBinderId(boardId);
        rotate.setItemId(pageIds.get(1));
        rotate.addParam("rotate", 90L);
        assertTrue(client.send(rotate, null).isSuccess());
        ApiRequest other = new ApiRequest("BOARD_UPDATE_PAGE");
        other.setBinderId(boardId);
        other.setItemId(otherPages.get(0));
        other.addParam("rotate", 180L);
        assertTrue(client.send(other, null).isSuccess());
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(pageIds.get(1)), ids(view.updated));
        presenter.release();
    }

    @Test
    public void pagesAndFilesTheBoardReportsAreAddedUpdatedOrRemovedInThePager() {
        if (!AppContext.isInitialized()) {
            AppContext.init(RuntimeEnvironment.getApplication());
        }
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Site plans");
        String boardId = client.send(create, null).getData().getString("board_id");
        ApiResponse plan = upload(client, boardId, "plan.pdf", 2);

        PagerArgs args = new PagerArgs();
        args.setFolder(new Room(boardId));
        args.setCurrentFile(new Attachment(boardId, plan.getData().getString("id")));
        PagerPresenter presenter = new PagerPresenter();
        presenter.initialize(args);
        RecordingView view = new RecordingView();
        presenter.attachView(view);

        Page page = new Page();
        page.setId("new-page");
        page.setBoardId(boardId);
        presenter.onPagesCreated(List.of(page));
        assertEquals(List.of(page), view.added);
        assertTrue(view.removed.isEmpty());

        presenter.onPagesDeleted(List.of(page));
        assertEquals(List.of(page), view.removed);

        BinderFile file = new BinderFile(boardId, plan.getData().getString("id"));
        presenter.onFilesUpdated(List.of(file));
        assertEquals(List.of(file), view.updated);
        presenter.onFilesDeleted(List.of(file));
        assertEquals(List.of(page, file), view.removed);
        assertEquals(List.of(file), view.updated);
        presenter.release();
    }
}
