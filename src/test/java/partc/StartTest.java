package partc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.session.WLApp;
import app.util.SessionStore;

/** C1: the start routes a signed-in account from the launcher to the landing screen and its tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void signedInAccountLandsOnHomeTabs() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof WLApp);
        SessionStore.saveSession("session-of-ada");

        Activity reached = LaunchApp.launch();

        assertTrue(reached instanceof MainActivity);
        MainActivity main = (MainActivity) reached;
        assertEquals(R.id.tab_timeline, main.getCurrentTab());
        BottomNavigationView nav = main.findViewById(R.id.main_bottom_nav);
        nav.setSelectedItemId(R.id.tab_meetings);
        assertEquals(R.id.tab_meetings, main.getCurrentTab());
        assertEquals(View.VISIBLE, main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_meetings).getView().getVisibility());
    }

    @Test
    public void signingOutEndsTheLandingRoute() {
        SessionStore.saveSession("a");
        SessionStore.saveSession("b");
        SessionStore.clearSession("a");
        assertTrue(SessionStore.hasAnySession());
        SessionStore.clearAllSessions();
        assertTrue(!SessionStore.hasAnySession());
    }
}
