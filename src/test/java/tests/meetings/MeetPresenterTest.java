package tests.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.LiveMeetPresenter;
import com.belrazo.binder.ui.meet.MeetScreen;
import com.belrazo.meetsdk.MeetSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.model.Room;

/**
 * Ann hosts a meet; through the meet screen's presenter she locks it, records it and ends it
 * for everyone: the meet reads locked and recorded, the screen is told, and it closes.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetPresenterTest {

    @After
    public void forget() {
        LiveMeetManager.getInstance().cleanup();
    }

    @Test
    public void theHostLocksRecordsAndEndsTheMeet() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        LiveMeetManager manager = LiveMeetManager.getInstance();
        manager.startMeetWithKey("Budget", null, null);
        assertTrue(LiveMeetManager.isMeetInProgress());
        String boardId = manager.getBinderId();

        // The screen is whatever implements MeetScreen; this one notes what it is told.
        List<String> told = new ArrayList<>();
        MeetScreen screen = (MeetScreen) Proxy.newProxyInstance(MeetScreen.class.getClassLoader(),
                new Class<?>[]{MeetScreen.class}, (proxy, method, args) -> {
                    told.add(method.getName() + (args != null && args.length == 1 ? " " + args[0] : ""));
                    return method.getReturnType() == boolean.class ? false : null;
                });
        LiveMeetPresenter presenter = new LiveMeetPresenter();
        presenter.onStart(null);
        presenter.onViewCreate(screen);

        presenter.lockMeet();
        assertTrue(new Room(boardId).isLocked());

        presenter.startRecording();
        ShadowLooper.idleMainLooper();
        assertEquals(MeetSession.RecordingState.Started, presenter.getRecordingState());
        assertTrue(told.contains("setRecordingState Started"));
        presenter.stopRecording();
        assertEquals(MeetSession.RecordingState.Paused, manager.getRecordingState());

        presenter.endMeet();
        ShadowLooper.idleMainLooper();
        assertFalse(LiveMeetManager.isMeetInProgress());
        assertTrue(told.contains("finishActivity"));
        presenter.cleanup();
    }
}
