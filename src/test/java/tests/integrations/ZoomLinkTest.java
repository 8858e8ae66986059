package tests.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;

import app.api.ApiClient;
import com.talmelor.central.auth.OAuthActivity;
import app.integration.client.AccessTokenProvider;
import app.integration.server.ZoomServer;
import app.meet.ServiceTestAccounts;
import tests.start.LaunchApp;
import zoom.ZoomAuth;
import zoom.ZoomLink;

/** Zoom from the app's start: the Profile tab's "Link Zoom account" keeps a Zoom token the Zoom service accepts. */
@RunWith(RobolectricTestRunner.class)
public class ZoomLinkTest {

    @Test
    public void profileTabLinksAZoomAccount() throws Exception {
        ZoomServer zoom = ZoomServer.start();
        String saved = AccessTokenProvider.getBaseUrl();
        try {
            AccessTokenProvider.setBaseUrl(zoom.baseUrl());
            ApiClient client = ServiceTestAccounts.freshService();
            assertTrue(ServiceTestAccounts.signUp(client, "zed@example.com", "pw-z", "Zed", "Z").isSuccess());
            assertTrue(ServiceTestAccounts.signIn(client, "zed@example.com", "pw-z").isSuccess());

            MainActivity main = (MainActivity) LaunchApp.launch();
            ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_profile);
            ShadowLooper.idleMainLooper();
            Toolbar toolbar = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_profile)
                    .getView().findViewById(R.id.toolbar);
            MenuItem link = null;
            for (int i = 0; i < toolbar.getMenu().size(); i++) {
                if ("Link Zoom account".contentEquals(toolbar.getMenu().getItem(i).getTitle())) link = toolbar.getMenu().getItem(i);
            }
            assertNotNull(link);
            toolbar.getMenu().performIdentifierAction(link.getItemId(), 0);
            // the provider's sign-in page (its stand-in) grants the link
            ShadowActivity.IntentForResult signIn = Shadows.shadowOf(main).getNextStartedActivityForResult();
            OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, signIn.intent).setup().get();
            Shadows.shadowOf(main).receiveResult(signIn.intent, Shadows.shadowOf(oauth).getResultCode(),
                    Shadows.shadowOf(oauth).getResultIntent());
            long deadline = System.currentTimeMillis() + 10_000;
            while (ZoomLink.clientToken() == null && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }

            ZoomAuth.ZoomClientToken token = ZoomLink.clientToken();
            assertNotNull(token);
            HttpURLConnection me = (HttpURLConnection) new URL(zoom.baseUrl() + "integration/zoom/me").openConnection();
            me.setRequestProperty("Authorization", token.getAuthorization());
            assertEquals(200, me.getResponseCode());
            assertTrue(new String(me.getInputStream().readAllBytes()).contains("zed@example.com"));
        } finally {
            AccessTokenProvider.setBaseUrl(saved);
            zoom.stop();
        }
    }
}
