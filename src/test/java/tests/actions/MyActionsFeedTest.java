package tests.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.actions.ActionEntity;
import app.actions.OverviewActionsInteractor;
import app.actions.OverviewActionsInteractorImpl;
import app.api.ApiClient;
import app.meet.ItemService2;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.overview.DataSource;
import app.overview.RepositoryFactory;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

/**
 * My actions - a to-do assigned to me is in "your turn", one I gave someone else is pending,
 * and once completed it moves to the completed list; the filters narrow by creator.
 */
@RunWith(RobolectricTestRunner.class)
public class MyActionsFeedTest {
    private ApiClient client;
    private String me;
    private String board;

    @Before
    public void setUp() {
        client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        me = client.getUserId();
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Move");
        board = client.send(create, null).getData().getString("board_id");
    }

    private String todo(String name, String assignee) {
        ApiRequest req = new ApiRequest("CREATE_TODO");
        req.setObjectId(board);
        req.addParam("name", name);
        req.addParam("assignee", assignee);
        ApiResponse resp = client.send(req, null);
        assertTrue(resp.isSuccess());
        return resp.getData().getString("id");
    }

    private static List<String> ids(DataSource repo) {
        List<String> out = new ArrayList<>();
        boolean[] answered = {false};
        repo.retrieve(new ResultCallback<DataSource.PageResult>() {
            @Override
            public void onSuccess(DataSource.PageResult page) {
                answered[0] = true;
                for (ItemService2.FeedItem item : page.getItems()) {
                    out.add(item.getEntity().getId());
                }
            }
        });
        assertTrue("the feed answers", answered[0]);
        return out;
    }

    @Test
    public void todosLandInTheirListsAndMoveWhenCompleted() {
        String mine = todo("Pack the kitchen", me);
        String theirs = todo("Book the van", "someone-else");

        List<String> yourTurn = ids(RepositoryFactory.createYourTurnActionsRepo());
        List<String> pending = ids(RepositoryFactory.createPendingActionsRepo());
        assertEquals(List.of(mine), yourTurn);
        assertEquals(List.of(theirs), pending);
        assertTrue(ids(RepositoryFactory.createCompletedActionsRepo()).isEmpty());

        ApiRequest done = new ApiRequest("UPDATE_TODO");
        done.setObjectId(board);
        done.setItemId(mine);
        done.addParam("is_completed", true);
        assertTrue(client.send(done, null).isSuccess());

        assertTrue(ids(RepositoryFactory.createYourTurnActionsRepo()).isEmpty());
        assertEquals(List.of(mine), ids(RepositoryFactory.createCompletedActionsRepo()));
    }

    @Test
    public void filterByCreatorNarrowsTheList() {
        todo("Pack the kitchen", me);
        DataSource byOthers = RepositoryFactory.createPendingFilterActionsRepo("todo_my_turn,",
                criteria -> criteria.createdByOthers(), "test");
        assertTrue("I created it, so 'created by others' leaves it out", ids(byOthers).isEmpty());
        DataSource byMe = RepositoryFactory.createPendingFilterActionsRepo("todo_my_turn,",
                criteria -> criteria.createdByMe(), "test");
        assertEquals(1, ids(byMe).size());
        assertFalse(ids(byMe).contains(null));
    }

    @Test
    public void overviewInteractorSplitsYourTurnFromPending() {
        String mine = todo("Pack the kitchen", me);
        String theirs = todo("Book the van", "someone-else");
        List<List<ActionEntity>> shown = new ArrayList<>();
        OverviewActionsInteractorImpl overview = new OverviewActionsInteractorImpl();
        overview.attach(null, new OverviewActionsInteractor.ViewCallback() {
            @Override
            public void onPendingActions(List<ActionEntity> yourTurns, List<ActionEntity> pending, boolean reload,
                                         boolean a, boolean b) {
                shown.clear();
                shown.add(new ArrayList<>(yourTurns));
                shown.add(new ArrayList<>(pending));
            }

            @Override
            public void onActionsCompleted(List<ActionEntity> completed, boolean reload) {
            }
        });
        // the first refresh fills the feeds' caches (the stand-in answers at once); the view
        // shows the cached lists, as when the tab is opened again
        overview.refreshAll();
        overview.refreshAll();
        assertEquals(mine, shown.get(0).get(0).getEntity().getId());
        assertEquals(1, shown.get(0).size());
        assertEquals(theirs, shown.get(1).get(0).getEntity().getId());
    }
}
