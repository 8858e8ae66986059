package tests.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.viewpager2.widget.ViewPager2;

import com.belrazo.mepwl.taldanix.CreatePortalActivity;
import com.belrazo.mepwl.taldanix.builder.BuildWorkspaceActivity;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import app.api.ApiClient;
import app.api.LocalService;
import app.api.LocalVerificationHandlers;
import app.api.TemplatesCopyServer;
import app.integration.client.AccessTokenProvider;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;

/**
 * A new person logs in with an emailed code, finds no portal, and names a new one, and the service creates it with them in
 * it; then the app asks the integration server (here the local template copy server) to copy
 * the shared workflow templates into the new portal, with the session's access token.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class CreatePortalTest {
    @Test
    public void typedNamesCreateThePortal() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        // a user of the default org (the stand-in's shared-templates org) makes a sign-up template
        ServiceTestAccounts.signUp(client, "tom@example.com", "pw", "Tom", "Ray");
        String board = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "[SignUp] Client Onboarding"), null)
                .getData().getString("board_id");
        client.send(new ApiRequest("CREATE_WORKFLOW").setBinderId(board).addParam("is_template", true), null);
        ServiceTestAccounts.signOut(client);
        // a new person logs in with the emailed code: no portal yet, so the list offers to create one
        androidx.fragment.app.FragmentActivity start = StartTest.signedOutStart();
        ((EditText) start.findViewById(R.id.edit_email_login)).setText("ann@example.com");
        start.findViewById(R.id.btn_login).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) ((ViewGroup) start.findViewById(R.id.verify_code_view)).getChildAt(0))
                .setText(LocalVerificationHandlers.lastCode("ann@example.com"));
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        LaunchApp.screenshot(start, "c8-portal-list.png");
        assertEquals("Create a New Portal", ((Button) start.findViewById(R.id.btn_create_new_portal)).getText().toString());
        start.findViewById(R.id.btn_create_new_portal).performClick();
        Intent open = shadowOf(start).getNextStartedActivity();
        CreatePortalActivity activity = Robolectric.buildActivity(CreatePortalActivity.class, open).setup().get();
        assertEquals("Create a New Portal", String.valueOf(((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));

        EditText fullName = activity.findViewById(R.id.et_fn);
        EditText orgName = activity.findViewById(R.id.et_org_url);
        Button create = activity.findViewById(R.id.button_create_portal);
        assertEquals("Full name", fullName.getHint().toString());
        assertEquals("Portal name", orgName.getHint().toString());
        fullName.setText("Ann Lee");
        orgName.setText("   ");
        assertFalse(create.isEnabled());
        orgName.setText(" Acme & Co. ");
        assertTrue(create.isEnabled());
        TemplatesCopyServer copier = TemplatesCopyServer.start(LocalService.getInstance());
        String savedUrl = AccessTokenProvider.getBaseUrl();
        AccessTokenProvider.setBaseUrl(copier.baseUrl());
        try {
            create.performClick();
            // the copy request goes out once the portal is made; its answer comes back later
            for (int i = 0; i < 100 && copier.copies().isEmpty(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            ShadowLooper.idleMainLooper();
        } finally {
            AccessTokenProvider.setBaseUrl(savedUrl);
            copier.stop();
        }

        String domain = "AcmeCo-unit" + activity.getString(R.string.moxo_domain_suffix);
        assertEquals("Acme & Co.", client.getRawProperty(domain, "", "name"));
        assertEquals("ann@example.com", client.getStringProperty(client.getUserId(), "", "email"));
        assertEquals(1, copier.copies().size());
        assertEquals(domain, copier.copies().get(0).getString("target_org"));
        assertEquals("RESPONSE_OK", copier.copies().get(0).getString("status"));

        android.widget.TextView ready = activity.findViewById(R.id.tv_portal_ready);
        assertTrue(ready.isShown());
        assertEquals("Your portal is ready.", ready.getText().toString());
        // "Get started" signs the new portal's owner in with the session's token
        activity.findViewById(R.id.btn_get_started).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BuildWorkspaceActivity.class.getName(), next.getComponent().getClassName());
        // the first workspace is picked from the tour org's sign-up templates: one page, not placeholders
        BuildWorkspaceActivity build = Robolectric.buildActivity(BuildWorkspaceActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ViewPager2) build.findViewById(R.id.viewPager)).getAdapter().getItemCount());
        LaunchApp.screenshot(build, "c8-template.png");
        // the title bar's up arrow keeps the page open, as the back key does: there is nothing to go up to
        ArrayList<View> up = new ArrayList<>();
        build.getWindow().getDecorView().findViewsWithText(up, "Navigate up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        up.get(0).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(build.isFinishing());
        // Continue builds the workspace from the template and opens its conversation under the template's name
        build.findViewById(R.id.btn_continue).performClick();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Intent chat = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        android.app.Activity conversation = Robolectric.buildActivity(Class.forName(chat.getComponent().getClassName()).asSubclass(android.app.Activity.class), chat).setup().get();
        ShadowLooper.idleMainLooper();
        LaunchApp.screenshot(conversation, "c8-conversation.png");
        assertEquals("Client Onboarding", String.valueOf(((androidx.appcompat.app.AppCompatActivity) conversation).getSupportActionBar().getTitle()));
        assertEquals(activity.getString(R.string.get_started), ((Button) activity.findViewById(R.id.btn_get_started)).getText().toString());
    }

    /** The screen turns while the portal is being made: one portal is made and its templates copied once. */
    @Test
    public void turningTheScreenMakesThePortalOnce() throws Exception {
        ServiceTestAccounts.freshService();
        androidx.fragment.app.FragmentActivity start = StartTest.signedOutStart();
        ((EditText) start.findViewById(R.id.edit_email_login)).setText("ann@example.com");
        start.findViewById(R.id.btn_login).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) ((ViewGroup) start.findViewById(R.id.verify_code_view)).getChildAt(0))
                .setText(LocalVerificationHandlers.lastCode("ann@example.com"));
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        start.findViewById(R.id.btn_create_new_portal).performClick();
        ActivityController<CreatePortalActivity> controller =
                Robolectric.buildActivity(CreatePortalActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        ((EditText) controller.get().findViewById(R.id.et_fn)).setText("Ann Lee");
        ((EditText) controller.get().findViewById(R.id.et_org_url)).setText("Acme");
        TemplatesCopyServer copier = TemplatesCopyServer.start(LocalService.getInstance());
        String savedUrl = AccessTokenProvider.getBaseUrl();
        AccessTokenProvider.setBaseUrl(copier.baseUrl());
        try {
            controller.get().findViewById(R.id.button_create_portal).performClick();
            for (int i = 0; i < 100 && copier.copies().isEmpty(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            controller.recreate();
            for (int i = 0; i < 50; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
        } finally {
            AccessTokenProvider.setBaseUrl(savedUrl);
            copier.stop();
        }
        assertEquals(1, copier.copies().size());
        assertEquals("Acme-unit" + start.getString(R.string.moxo_domain_suffix), copier.copies().get(0).getString("target_org"));
        assertTrue(((android.widget.TextView) controller.get().findViewById(R.id.tv_portal_ready)).isShown());
        android.app.Dialog error = ShadowDialog.getLatestDialog();
        assertTrue("no error shown", error == null || !error.isShowing());
    }
}
