package tests.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.flow2.ActionData;
import app.meet.ServiceTestAccounts;
import app.meet.TransactionListInteractor;
import app.model.BinderFile;
import app.model.Item;
import app.model.Room;
import app.model.Task;
import app.model.Transaction;
import app.protocol.ApiRequest;
import contentlibrary.ContentLibraryPresenter2;
import contentlibrary.ContentLibraryView;

/**
 * The content library lists the org's library boards, and a search there finds the
 * approval template saved in one of them by the words of its title.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentLibrarySearchTest {

    static class Library implements ContentLibraryView {
        List<Item> entities = new ArrayList<>();
        List<Item> found = new ArrayList<>();

        @Override public void showLoading() { }
        @Override public void hideLoading() { }
        @Override public void close() { }
        @Override public void showError(int errorCode, String errorMessage) { }
        @Override public void onLoadError(int errorCode, String errorMessage) { }
        @Override public void setEntities(List<? extends Item> result) { entities = new ArrayList<>(result); }
        @Override public void onEntitiesLoaded(List<? extends Item> result, boolean append) { found = new ArrayList<>(result); }
        @Override public void onFileItemClick(BinderFile binderFile) { }
        @Override public void onTransactionClick(Transaction transaction) { }
        @Override public void onTodoOpen(Task binderTodo) { }
    }

    private static String board(ApiClient client, String name, boolean library) {
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", name);
        String board = client.send(create, null).getData().getString("board_id");
        ApiRequest mark = new ApiRequest("UPDATE_BOARD");
        mark.setBinderId(board);
        mark.addParam("is_content_library", library);
        assertTrue(client.send(mark, null).isSuccess());
        return board;
    }

    @Test
    public void searchFindsTheTemplateByItsTitle() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        String library = board(client, "Templates", true);
        board(client, "Kitchen", false);

        ActionData data = new ActionData();
        data.type = 10;
        data.title = "Lease approval";
        TransactionListInteractor service = new TransactionListInteractor();
        service.setBinder(new Room(library));
        service.createTransactionWithTemplate(data, true, null);

        ContentLibraryPresenter2 presenter = new ContentLibraryPresenter2();
        Library view = new Library();
        presenter.initialize(null);
        presenter.setSupportTransaction(true);
        presenter.attachView(view);
        assertEquals(1, view.entities.size());
        assertEquals(library, view.entities.get(0).getObjectId());

        presenter.search("LEASE", false);
        assertEquals(1, view.found.size());
        assertEquals("Lease approval", ((Transaction) view.found.get(0)).getTitle());
        presenter.search("invoice", false);
        assertTrue(view.found.isEmpty());
        presenter.release();
    }
}
