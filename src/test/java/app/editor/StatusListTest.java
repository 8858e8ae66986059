package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import app.api.ApiClient;
import app.core.AppContext;
import app.meet.PresenceApi;
import app.meet.PresenceManager;
import app.meet.PresenceManager.PresenceInfo;
import app.meet.ServiceTestAccounts;
import app.meet.SessionManager;

/** The status list shows the presets then the user's saved statuses; deleting one removes it on the service. */
@RunWith(RobolectricTestRunner.class)
public class StatusListTest {

    private static final class View implements StatusListView {
        final StringBuilder events = new StringBuilder();

        @Override
        public void onStatusesChanged() {
            events.append("changed;");
        }

        @Override
        public void showProgress() {
            events.append("progress;");
        }

        @Override
        public void hideProgress() {
            events.append("hide;");
        }

        @Override
        public void showError(int errorCode) {
            events.append("error;");
        }

        @Override
        public void updatePresence(PresenceApi.PresenceStatus presence) {
        }
    }

    @Test
    public void savedStatusesFollowPresetsAndDeleteIsStored() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        PresenceManager manager = AppContext.getInstance().getPresenceManager();
        manager.updateStatuses(Arrays.asList(new PresenceInfo(200, "Away", "", "away"),
                new PresenceInfo(300, "Lunch", "back at 2", null)), null);

        StatusListPresenter presenter = new StatusListPresenter(SessionManager.getInstance().getConfig());
        View view = new View();
        presenter.attachView(view);
        List<PresenceStatus> rows = presenter.getStatuses();
        int presets = PresenceStatus.defaults().length;
        assertEquals(presets + 1, rows.size());
        PresenceStatus lunch = rows.get(presets);
        assertEquals("Lunch", lunch.title);
        assertTrue(rows.get(0).isDefault() && !lunch.isDefault());

        presenter.deleteStatus(PresenceStatus.fromBundle(lunch.toBundle()));
        assertEquals(presets, presenter.getStatuses().size());
        assertEquals(1, manager.getStatuses().size());
        assertTrue(manager.getStatuses().get(0).isBuiltIn());
        assertTrue(view.events.toString(), view.events.toString().endsWith("progress;changed;hide;"));
        presenter.cleanup();
    }
}
