package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.api.ApiClient;
import app.core.AppContext;
import app.meet.PresenceManager;
import app.meet.ServiceTestAccounts;

/**
 * A presence message written in the custom presence editor is kept on the user by the
 * stand-in service and read back; editing one replaces it in place, and a preset is not stored.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomPresenceMessageTest {

    private static final class View implements CustomPresenceView {
        final StringBuilder events = new StringBuilder();

        @Override
        public void close() {
            events.append("close;");
        }

        @Override
        public void showLoading() {
            events.append("loading;");
        }

        @Override
        public void hideLoading() {
            events.append("done;");
        }

        @Override
        public void showProgress() {
        }

        @Override
        public void hideProgress() {
        }
    }

    @Test
    public void savedMessageIsKeptEditedInPlaceAndPresetsAreNotStored() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());

        CustomPresencePresenterImpl presenter = new CustomPresencePresenterImpl(null);
        View view = new View();
        presenter.attachView(view);
        presenter.saveMessage(200, "In a meeting", "Back at 3");
        assertEquals("loading;done;close;", view.events.toString());
        presenter.saveMessage(300, "Lunch", "");

        List<PresenceManager.CustomMessage> kept = AppContext.getInstance().getPresenceManager().getCustomMessages();
        assertEquals(2, kept.size());
        assertEquals(new PresenceManager.CustomMessage(200, "In a meeting", "Back at 3"), kept.get(0));

        // Editing the first one: the editor opened on it replaces it at the same place.
        PresenceMessage first = PresenceMessage.fromCustomMessage(kept.get(0));
        CustomPresencePresenterImpl editor = new CustomPresencePresenterImpl(first);
        editor.attachView(new View());
        editor.saveMessage(200, "In a meeting", "Back at 4");
        kept = AppContext.getInstance().getPresenceManager().getCustomMessages();
        assertEquals(2, kept.size());
        assertEquals("Back at 4", kept.get(0).content);
        assertEquals("Lunch", kept.get(1).title);

        // A preset's own text counts as already there: the editor closes and nothing is added.
        PresenceMessage preset = PresenceMessage.getDefaults()[1];
        View presetView = new View();
        CustomPresencePresenterImpl third = new CustomPresencePresenterImpl(null);
        third.attachView(presetView);
        third.saveMessage(preset.status, preset.title, preset.content);
        assertEquals("done;close;", presetView.events.toString());
        assertEquals(2, AppContext.getInstance().getPresenceManager().getCustomMessages().size());
    }
}
