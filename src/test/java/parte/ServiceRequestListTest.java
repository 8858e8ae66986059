package parte;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.chat.ItemListPresenter;
import app.chat.SrListView;
import app.meet.BinderInteractor;
import app.meet.ServiceTestAccounts;
import app.meet.UserBinderInteractorImpl;
import app.model.Room;
import app.model.UserBinder;

/** The service-request list: a new request is open; once closed it moves to the closed tab. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRequestListTest {

    static class View implements SrListView {
        List<String> names = new ArrayList<>();
        int open, closed;
        public void showSrList(List<UserBinder> list, int openCount, int closedCount) {
            names.clear();
            for (UserBinder b : list) names.add(b.getBoardId());
            open = openCount;
            closed = closedCount;
        }
        public void showProgress() { }
        public void hideProgress() { }
    }

    @Test
    public void closedRequestMovesToClosedTab() {
        ApiClient client = ServiceTestAccounts.freshService();
        ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A");
        List<UserBinder> made = new ArrayList<>();
        new UserBinderInteractorImpl().scheduleMeeting("Printer broken", "It jams", 0, false, true, null, null, null, ChatMessagesTest.into(made));
        ShadowLooper.idleMainLooper();

        ItemListPresenter presenter = new ItemListPresenter();
        View view = new View();
        presenter.init(null);
        presenter.attachView(view);
        ShadowLooper.idleMainLooper();
        String boardId = made.get(0).getBoardId();
        assertEquals(1, view.open);
        assertEquals(boardId, view.names.get(0));

        Room room = new Room();
        room.setBoardId(boardId);
        new BinderInteractor(room).submitReport(40, null, null, null);
        ShadowLooper.idleMainLooper();
        assertEquals(0, view.open);
        assertEquals(1, view.closed);
        presenter.onTextSubmitted("sr_status_closed_tag");
        assertEquals(boardId, view.names.get(0));
    }
}
