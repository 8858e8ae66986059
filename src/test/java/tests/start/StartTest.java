package tests.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmelor.summitven.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.protocol.ApiRequest;
import app.session.WLApp;

/** The start routes a signed-in account from the launcher to the landing screen and its tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** A fresh install: the stand-in service starts empty and nobody is signed in. */
    @Before
    public void freshService() {
        app.meet.ServiceTestAccounts.freshService();
    }

    @Test
    public void signedInAccountLandsOnHomeTabs() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof WLApp);
        ApiClient client = ClientFactory.getApiClient();
        assertTrue(client.send(new ApiRequest("SIGN_UP").addParam("email", "ada@example.com")
                .addParam("password", "pw-1").addParam("first_name", "Ada"), null).isSuccess());
        client.send(new ApiRequest("LOGOUT"), null);
        assertTrue(client.send(new ApiRequest("LOGIN").addParam("email", "ada@example.com")
                .addParam("password", "pw-1"), null).isSuccess());

        Activity reached = LaunchApp.launch();

        assertTrue(reached instanceof MainActivity);
        MainActivity main = (MainActivity) reached;
        BottomNavigationView nav = main.findViewById(R.id.main_bottom_nav);
        assertEquals(R.id.tab_timeline, nav.getSelectedItemId());
        // the Chats tab's title is read once, on the timeline's own header
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_title).getVisibility());
        assertEquals("Chats", ((android.widget.TextView) main.findViewById(R.id.actionBtn)).getText().toString());
        nav.setSelectedItemId(R.id.tab_meetings);
        assertEquals(R.id.tab_meetings, nav.getSelectedItemId());
        assertEquals(View.VISIBLE, main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_meetings).getView().getVisibility());
    }

    @Test
    public void wrongPasswordLeavesNobodySignedIn() throws Exception {
        ApiClient client = ClientFactory.getApiClient();
        client.send(new ApiRequest("SIGN_UP").addParam("email", "bo@example.com").addParam("password", "right"), null);
        client.send(new ApiRequest("LOGOUT"), null);
        assertTrue(!client.send(new ApiRequest("LOGIN").addParam("email", "bo@example.com")
                .addParam("password", "wrong"), null).isSuccess());
        // nobody is signed in: the start offers Log In (the global sign-in page) and Sign Up
        androidx.fragment.app.FragmentActivity reached = signedOutStart();
        assertTrue(reached.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof com.belrazo.mepwl.login.GlobalLoginFragment);
    }

    @Test
    public void emailCodeSignInPicksThePortalAndLands() throws Exception {
        ApiClient client = ClientFactory.getApiClient();
        client.send(new ApiRequest("SIGN_UP").addParam("email", "cy@example.com").addParam("password", "pw-1")
                .addParam("org_id", "acme.portal.example").addParam("org_name", "Acme"), null);
        client.send(new ApiRequest("LOGOUT"), null);
        // Log In's email gets a code; the code lists the email's portals; picked, Start signs in there
        androidx.fragment.app.FragmentActivity start = signedOutStart();
        ((android.widget.EditText) start.findViewById(R.id.edit_email_login)).setText("cy@example.com");
        start.findViewById(R.id.btn_login).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.view.ViewGroup code = start.findViewById(R.id.verify_code_view);
        ((android.widget.EditText) code.getChildAt(0)).setText(app.api.LocalVerificationHandlers.lastCode("cy@example.com"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        ((androidx.recyclerview.widget.RecyclerView) start.findViewById(R.id.rv_portals)).getChildAt(0).performClick();
        start.findViewById(R.id.btn_menu).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class.getName(), org.robolectric.Shadows.shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertEquals("acme.portal.example", com.belrazo.mepsdk.account.AccountManager.getInstance().getCurrentAccount().getDomain());
    }

    /** The password page keeps a typed email across a restart of the screen, never the typed password. */
    @Test
    public void typedPasswordIsNotKeptInSavedState() throws Exception {
        ApiClient client = ClientFactory.getApiClient();
        client.send(new ApiRequest("SIGN_UP").addParam("email", "ann@example.com").addParam("password", "pw-1")
                .addParam("org_id", "acme.portal.example").addParam("org_name", "Acme"), null);
        client.send(new ApiRequest("LOGOUT"), null);
        androidx.fragment.app.FragmentActivity start = portalPage("acme");
        ((android.widget.EditText) start.findViewById(R.id.login_email)).setText("ann@example.com");
        ((android.widget.EditText) start.findViewById(R.id.login_password)).setText("pw-secret-1");
        android.os.Bundle saved = new android.os.Bundle();
        start.getSupportFragmentManager().findFragmentByTag("PwdLoginFragment").onSaveInstanceState(saved);
        assertEquals("ann@example.com", saved.getString("email"));
        for (String key : saved.keySet()) {
            assertTrue(key, !"pw-secret-1".equals(String.valueOf(saved.get(key))));
        }
    }

    /** The signed-out start, its Log In (or Sign Up) tapped: the activity that shows that page. */
    static androidx.fragment.app.FragmentActivity signedOutStart() throws Exception {
        return signedOutStart(R.id.btn_unlock_log_in);
    }

    static androidx.fragment.app.FragmentActivity signedOutStart(int button) throws Exception {
        return tapOnStart(LaunchApp.launch(), button);
    }

    /** The signed-out start shown (by the launcher, or by work waiting for sign-in), button tapped. */
    static androidx.fragment.app.FragmentActivity tapOnStart(Activity start, int button) throws Exception {
        assertTrue(start instanceof com.belrazo.mepwl.onboarding.OnBoardingActivity);
        start.findViewById(button).performClick();
        // the page opens in the same (single-top) activity
        deliver(start, org.robolectric.Shadows.shadowOf(start).getNextStartedActivity());
        return (androidx.fragment.app.FragmentActivity) start;
    }

    /** The signed-out start through Log In and "log in with password instead" to the site typed: its sign-in page. */
    static androidx.fragment.app.FragmentActivity portalPage(String site) throws Exception {
        return portalPage(signedOutStart(), site);
    }

    static androidx.fragment.app.FragmentActivity portalPage(androidx.fragment.app.FragmentActivity start, String site) throws Exception {
        android.widget.TextView manually = start.findViewById(R.id.tv_log_in_manually_hint);
        ((android.text.Spanned) manually.getText()).getSpans(0, manually.length(), android.text.style.ClickableSpan.class)[0].onClick(manually);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        ((android.widget.EditText) start.findViewById(R.id.login_site_name)).setText(site);
        start.findViewById(R.id.login_continue).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return start;
    }

    /** From the start, signs in on the site's password page and returns the landing screen it opens. */
    public static Activity signInAndLand(String site, String email, String password) throws Exception {
        return signInAndLand(LaunchApp.launch(), site, email, password);
    }

    /** From the signed-out start shown, signs in on the site's password page and returns the landing screen it opens. */
    public static Activity signInAndLand(Activity shown, String site, String email, String password) throws Exception {
        androidx.fragment.app.FragmentActivity start = portalPage(tapOnStart(shown, R.id.btn_unlock_log_in), site);
        ((android.widget.EditText) start.findViewById(R.id.login_email)).setText(email);
        ((android.widget.EditText) start.findViewById(R.id.login_password)).setText(password);
        start.findViewById(R.id.login_button).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Activity main = org.robolectric.Robolectric.buildActivity(MainActivity.class, org.robolectric.Shadows.shadowOf(start).getNextStartedActivity()).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return main;
    }

    /** An intent for the single-top activity on top: it gets it as a new intent. */
    static void deliver(Activity top, android.content.Intent intent) throws Exception {
        java.lang.reflect.Method onNewIntent = Activity.class.getDeclaredMethod("onNewIntent", android.content.Intent.class);
        onNewIntent.setAccessible(true);
        onNewIntent.invoke(top, intent);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
}
