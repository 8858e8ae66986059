package tests.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.mepwl.login.InputPortalUrlFragment;
import com.belrazo.mepwl.login.PortalAdapter;
import com.belrazo.mepwl.login.PortalUrlHelpActivity;
import com.belrazo.mepwl.login.PortalViewHolder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import app.api.ApiClient;
import app.api.LocalOrgConsole;
import app.api.LocalService;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;

/** A signed-out user types a portal's short name on the start screen and reaches its sign-in. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class FindPortalTest {
    private static PortalUrlHelpActivity lookUp(android.content.Intent help, String email) {
        PortalUrlHelpActivity helpPage = org.robolectric.Robolectric.buildActivity(PortalUrlHelpActivity.class, help).setup().get();
        ((EditText) helpPage.findViewById(R.id.et_retrieve_portal_url_email)).setText(email);
        helpPage.findViewById(R.id.btn_retrieve_portal_url_continue).performClick();
        ShadowLooper.idleMainLooper();
        return helpPage;
    }

    @Test
    public void typedPortalNameLeadsToItsSignIn() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(client.send(new ApiRequest("SIGN_UP").addParam("email", "ann@example.com").addParam("password", "pw")
                .addParam("org_id", "acme.portal.example").addParam("org_name", "Acme"), null).isSuccess());
        client.send(new ApiRequest("LOGOUT"), null);
        // Beta's owner invites ann too: her email is on two portals
        assertTrue(client.send(new ApiRequest("SIGN_UP").addParam("email", "bo@example.com").addParam("password", "pw")
                .addParam("org_id", "beta.portal.example"), null).isSuccess());
        assertTrue(client.send(new ApiRequest("INVITE_INTERNAL_USER").addParam("email", "ann@example.com"), null).isSuccess());
        client.send(new ApiRequest("LOGOUT"), null);

        FragmentActivity start = StartTest.signedOutStart();
        // the global page's "log in with password instead" opens the portal address page
        TextView manually = start.findViewById(R.id.tv_log_in_manually_hint);
        ((android.text.Spanned) manually.getText()).getSpans(0, manually.length(), android.text.style.ClickableSpan.class)[0].onClick(manually);
        ShadowLooper.idleMainLooper();
        assertTrue(start.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof InputPortalUrlFragment);
        EditText url = start.findViewById(R.id.login_site_name);
        Button next = start.findViewById(R.id.login_continue);
        TextView error = start.findViewById(R.id.tv_url_error_msg);

        start.findViewById(R.id.tv_portal_url_help).performClick();
        android.content.Intent help = org.robolectric.Shadows.shadowOf(start).getNextStartedActivity();
        assertEquals(PortalUrlHelpActivity.class.getName(), help.getComponent().getClassName());
        // "Forgot your portal URL?": an email's portals, looked up with the service
        PortalUrlHelpActivity helpPage = lookUp(help, "ann@example.com");
        androidx.recyclerview.widget.RecyclerView found = helpPage.findViewById(R.id.rv_portals);
        assertEquals(2, found.getAdapter().getItemCount());
        assertEquals("Portals found for ann@example.com", ((TextView) helpPage.findViewById(R.id.tv_your_portals_subtitle)).getText().toString());
        // an email no portal holds
        helpPage = lookUp(help, "nobody@example.com");
        LaunchApp.screenshot(helpPage, "c2-no-portals.png");
        assertEquals("No portals found", ((TextView) helpPage.findViewById(R.id.your_portals_title)).getText().toString());
        assertEquals("We could not find any portal for this email or phone.", ((TextView) helpPage.findViewById(R.id.tv_your_portals_subtitle)).getText().toString());

        url.setText("nowhere");
        next.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(start.getString(R.string.Portal_URL_not_found), error.getText().toString());

        url.setText(" Acme ");
        next.performClick();
        ShadowLooper.idleMainLooper();
        Fragment shown = start.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(String.valueOf(shown), !(shown instanceof InputPortalUrlFragment));
        assertNotNull(shown.getArguments());
        assertEquals("acme.portal.example", shown.getArguments().getString("domain"));

        // The password page signs in to that portal and lands
        assertEquals("Log in to Acme", ((TextView) start.findViewById(R.id.login_title)).getText().toString());
        assertNotNull("no back on the page", ((androidx.appcompat.widget.Toolbar) shown.getView().findViewById(R.id.toolbar)).getNavigationIcon());
        ((EditText) start.findViewById(R.id.login_email)).setText("ann@example.com");
        ((EditText) start.findViewById(R.id.login_password)).setText("pw");
        start.findViewById(R.id.login_button).performClick();
        ShadowLooper.idleMainLooper();
        android.content.Intent landed = org.robolectric.Shadows.shadowOf(start).getNextStartedActivity();
        assertEquals(com.belrazo.mepsdk.internal.landing.MainActivity.class.getName(), landed.getComponent().getClassName());
        assertEquals("acme.portal.example", com.belrazo.mepsdk.account.AccountManager.getInstance().getCurrentAccount().getDomain());
    }

    /** A portal picked among those found for an email fills the portal page, whose Continue opens its sign-in. */
    @Test
    public void foundPortalPickedLeadsToItsSignIn() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(client.send(new ApiRequest("SIGN_UP").addParam("email", "ann@example.com").addParam("password", "pw")
                .addParam("org_id", "acme.portal.example").addParam("org_name", "Acme"), null).isSuccess());
        client.send(new ApiRequest("LOGOUT"), null);
        FragmentActivity start = StartTest.signedOutStart();
        TextView manually = start.findViewById(R.id.tv_log_in_manually_hint);
        ((android.text.Spanned) manually.getText()).getSpans(0, manually.length(), android.text.style.ClickableSpan.class)[0].onClick(manually);
        ShadowLooper.idleMainLooper();
        start.findViewById(R.id.tv_portal_url_help).performClick();
        PortalUrlHelpActivity helpPage = lookUp(org.robolectric.Shadows.shadowOf(start).getNextStartedActivity(), "ann@example.com");
        androidx.recyclerview.widget.RecyclerView found = helpPage.findViewById(R.id.rv_portals);
        found.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        found.layout(0, 0, 1080, 1920);
        found.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        StartTest.deliver(start, org.robolectric.Shadows.shadowOf(helpPage).getNextStartedActivity());
        LaunchApp.screenshot(start, "c2-portal-picked.png");
        assertEquals("acme.portal.example", ((EditText) start.findViewById(R.id.login_site_name)).getText().toString());
        start.findViewById(R.id.login_continue).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Log in to Acme", ((TextView) start.findViewById(R.id.login_title)).getText().toString());
    }

    /** A portal row reused for a portal with no logo keeps its initials when the earlier portal's logo comes in late. */
    @Test
    public void reusedPortalRowShowsNoEarlierLogo() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(client.send(new ApiRequest("SIGN_UP").addParam("email", "ann@example.com").addParam("password", "pw")
                .addParam("org_id", "acme.portal.example").addParam("org_name", "Acme"), null).isSuccess());
        LocalOrgConsole.setOrgTag(LocalService.getInstance(), client.getUserId(), "Main_Color_Square_Logo", "logo.png");
        client.send(new ApiRequest("LOGOUT"), null);
        assertTrue(client.send(new ApiRequest("SIGN_UP").addParam("email", "bo@example.com").addParam("password", "pw")
                .addParam("org_id", "beta.portal.example"), null).isSuccess());
        assertTrue(client.send(new ApiRequest("INVITE_INTERNAL_USER").addParam("email", "ann@example.com"), null).isSuccess());
        client.send(new ApiRequest("LOGOUT"), null);
        // the logo address answers with a small image
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Glide.get(org.robolectric.RuntimeEnvironment.getApplication()).getRegistry().replace(GlideUrl.class, InputStream.class,
                new ModelLoaderFactory<GlideUrl, InputStream>() {
                    @Override
                    public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory factory) {
                        return new ModelLoader<GlideUrl, InputStream>() {
                            @Override
                            public LoadData<InputStream> buildLoadData(GlideUrl url, int w, int h, Options options) {
                                return new LoadData<>(url, new DataFetcher<InputStream>() {
                                    public void loadData(Priority p, DataCallback<? super InputStream> done) {
                                        done.onDataReady(new ByteArrayInputStream(png.toByteArray()));
                                    }
                                    public void cleanup() { }
                                    public void cancel() { }
                                    public Class<InputStream> getDataClass() { return InputStream.class; }
                                    public DataSource getDataSource() { return DataSource.REMOTE; }
                                });
                            }

                            @Override
                            public boolean handles(GlideUrl url) {
                                return true;
                            }
                        };
                    }

                    @Override
                    public void teardown() { }
                });

        FragmentActivity start = StartTest.signedOutStart();
        TextView manually = start.findViewById(R.id.tv_log_in_manually_hint);
        ((android.text.Spanned) manually.getText()).getSpans(0, manually.length(), android.text.style.ClickableSpan.class)[0].onClick(manually);
        ShadowLooper.idleMainLooper();
        start.findViewById(R.id.tv_portal_url_help).performClick();
        PortalUrlHelpActivity helpPage = lookUp(org.robolectric.Shadows.shadowOf(start).getNextStartedActivity(), "ann@example.com");
        androidx.recyclerview.widget.RecyclerView found = helpPage.findViewById(R.id.rv_portals);
        PortalAdapter portals = (PortalAdapter) found.getAdapter();
        PortalViewHolder row = portals.onCreateViewHolder(found, 0);
        int acme = -1;
        int beta = -1;
        for (int i = 0; i < portals.getItemCount(); i++) {
            portals.onBindViewHolder(row, i);
            if ("acme.portal.example".equals(row.getSubtitleView().getText().toString())) acme = i; else beta = i;
        }
        portals.onBindViewHolder(row, acme);
        portals.onBindViewHolder(row, beta);
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("beta.portal.example", row.getSubtitleView().getText().toString());
        assertEquals(View.VISIBLE, row.getInitialsView().getVisibility());
        assertTrue(row.getLogoView().getVisibility() != View.VISIBLE);
    }
}
