package tests.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import com.belrazo.mepsdk.quicklink.QuickLinkBrowser;

import flows.ActionsState;

import app.api.ApiClient;
import tests.start.LaunchApp;
import app.api.LocalOrgConsole;
import app.api.LocalService;
import tests.home.TimelineTabTest;
import android.view.View;
import android.widget.TextView;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView;
import app.config.IdRes;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;

/** From the app's start: a member's profile shows their details; its quick link fetches a token for the signed-in user and opens the in-app browser with it. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class QuickLinkTest {

    @Test
    public void quickLinkOpensBrowserWithUserToken() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "password1", "Bob", "Stone").isSuccess());
        String bobId = client.getUserId();
        LocalOrgConsole.makeServiceAccount(LocalService.getInstance(), bobId);
        LocalOrgConsole.setOrgTag(LocalService.getInstance(), bobId, "OrgConfig_Enable_Customize_Link", "1");
        LocalOrgConsole.setOrgTag(LocalService.getInstance(), bobId, "OrgConfig_Customize_Link_Label", "Book a session");
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "cy@example.com", "password1", "Cy", "Park").isSuccess());
        String cyId = client.getUserId();
        ServiceTestAccounts.signOut(client);
        String piaId = client.send(new ApiRequest("SIGN_UP").addParam("email", "pia@quarry.test").addParam("password", "password1")
                .addParam("first_name", "Pia").addParam("org_id", "quarry.portal.example").addParam("org_name", "Quarry Co"), null).getData().getString("user_id");
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "password1", "Ann", "Lee").isSuccess());
        String annId = client.getUserId();
        String board = TimelineTabTest.createChat(client, "Help");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(board);
        invite.addParam("user_ids", java.util.Arrays.asList(bobId, cyId, piaId));
        assertTrue(client.send(invite, null).isSuccess());

        ProfileDetailsActivity screen = StatusFromMyDetailsTest.openMemberProfile("Help", "Bob");
        assertEquals("Bob", ((TextView) screen.findViewById(IdRes.profile_name)).getText().toString());
        assertEquals("bob@example.com", ((MXProfileDetailItemView) screen.findViewById(IdRes.profile_email)).getSubtitle().toString());
        assertEquals("Edit", ((TextView) screen.findViewById(IdRes.button_edit_groups)).getText().toString());
        LaunchApp.screenshot(screen, "i5-quick-link.png");
        assertEquals(View.VISIBLE, screen.findViewById(IdRes.profile_quick_link_layout).getVisibility());
        assertEquals("Book a session", ((MXProfileDetailItemView) screen.findViewById(IdRes.profile_quick_link)).getSubtitle().toString());
        screen.findViewById(IdRes.profile_quick_link).performClick();
        ShadowLooper.idleMainLooper();

        Intent browser = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(QuickLinkBrowser.class.getName(), browser.getComponent().getClassName());
        String[] jwt = browser.getStringExtra("jwt").split("\\.");
        assertEquals(3, jwt.length);
        JSONObject claims = new JSONObject(new String(Base64.decode(jwt[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8"));
        assertEquals(annId, claims.getString("sub"));
        assertTrue(claims.getLong("exp") > claims.getLong("iat"));

        QuickLinkBrowser page = Robolectric.buildActivity(QuickLinkBrowser.class, browser).setup().get();
        assertNotNull(page.findViewById(IdRes.clip_web_view));
        assertFalse(page.isFinishing());

        // A member's profile reads their portal's name under their name
        ProfileDetailsActivity cy = StatusFromMyDetailsTest.openMemberProfile("Help", "Cy");
        LaunchApp.screenshot(cy, "i3-profile.png");
        assertEquals("Summitven", ((TextView) cy.findViewById(IdRes.profile_company)).getText().toString());
        // and a member of another portal that portal's name
        ProfileDetailsActivity pia = StatusFromMyDetailsTest.openMemberProfile("Help", "Pia");
        LaunchApp.screenshot(pia, "i3-other-portal.png");
        assertEquals("Quarry Co", ((TextView) pia.findViewById(IdRes.profile_company)).getText().toString());
    }

    /** With the camera and microphone held, the link's own site may use them; another site the page goes to is refused. */
    @Test
    public void onlyTheLinksOwnSiteGetsCameraAndMicrophone() throws Exception {
        ServiceTestAccounts.freshService();
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ActionsState link = new ActionsState();
        link.setTitle("Book a session");
        link.setUrl("https://book.example.com/session");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuickLinkBrowser.class).putExtra("data", link);
        QuickLinkBrowser page = Robolectric.buildActivity(QuickLinkBrowser.class, intent).setup().get();
        WebChromeClient chrome = Shadows.shadowOf((WebView) page.findViewById(IdRes.clip_web_view)).getWebChromeClient();

        SiteRequest own = new SiteRequest("https://book.example.com/");
        chrome.onPermissionRequest(own);
        ShadowLooper.idleMainLooper();
        SiteRequest other = new SiteRequest("https://ads.example.net/");
        chrome.onPermissionRequest(other);
        ShadowLooper.idleMainLooper();

        assertEquals(2, own.granted.length);
        assertNull(other.granted);
        assertTrue(other.denied);
    }

    /** A page's ask for the camera and microphone, as the web view hands it over. */
    private static class SiteRequest extends PermissionRequest {
        private final Uri origin;
        String[] granted;
        boolean denied;

        SiteRequest(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override
        public Uri getOrigin() {
            return origin;
        }

        @Override
        public String[] getResources() {
            return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    /** A member's profile names its email and phone rows. */
    @Test
    public void membersProfileNamesItsContactRows() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "password1", "Bob", "Stone").isSuccess());
        String bobId = client.getUserId();
        client.send(new ApiRequest("UPDATE_USER").addParam("phone_number", "+15105550100"), null);
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "password1", "Ann", "Lee").isSuccess());
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(TimelineTabTest.createChat(client, "Help"));
        invite.addParam("user_ids", java.util.Collections.singletonList(bobId));
        assertTrue(client.send(invite, null).isSuccess());

        ProfileDetailsActivity screen = StatusFromMyDetailsTest.openMemberProfile("Help", "Bob");
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        for (String label : new String[]{"Email", "Phone"}) {
            screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        }
        assertEquals(2, found.size());
        assertTrue(found.get(0).isShown() && found.get(1).isShown());
        LaunchApp.screenshot(screen, "i3-contact-rows.png");
    }

    /** A member sharing six chats: their profile lists five of them, the screen's height notwithstanding. */
    @Test
    public void membersProfileListsFiveSharedChats() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "password1", "Bob", "Stone").isSuccess());
        String bobId = client.getUserId();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "password1", "Ann", "Lee").isSuccess());
        for (String name : new String[]{"Help", "Tax", "Rent", "Fees", "Move", "Bank"}) {
            ApiRequest invite = new ApiRequest("BOARD_INVITE");
            invite.setBinderId(TimelineTabTest.createChat(client, name));
            invite.addParam("user_ids", java.util.Collections.singletonList(bobId));
            assertTrue(client.send(invite, null).isSuccess());
        }

        ProfileDetailsActivity screen = StatusFromMyDetailsTest.openMemberProfile("Help", "Bob");
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(5, ((android.view.ViewGroup) screen.findViewById(IdRes.shared_binders_list)).getChildCount());
        assertEquals("View all 6 conversations", ((TextView) screen.findViewById(IdRes.view_all_binders)).getText().toString());
        LaunchApp.screenshot(screen, "i3-shared-chats.png");
    }
}
