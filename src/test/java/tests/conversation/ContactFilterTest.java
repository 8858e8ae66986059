package tests.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tests.start.LaunchApp.findList;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;

import app.api.ApiClient;
import app.config.IdRes;
import app.contacts.ContactFilterFragment;
import app.meet.ServiceTestAccounts;

/**
 * Filter contacts: the new-chat contact list's Filter opens the filter screen; the one
 * picked (external contacts) goes back to the list, which then shows only those; reset returns
 * to showing everyone.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ContactFilterTest {

    private static MXStackActivity open(int filter) {
        Bundle args = new Bundle();
        args.putInt("contact_filter_type", filter);
        Intent intent = ActivityNavigator.buildIntent(RuntimeEnvironment.getApplication(), MXStackActivity.class,
                ContactFilterFragment.class, args, ContactFilterFragment.TAG);
        MXStackActivity activity = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void pickedFilterGoesBackToTheList() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "eve@example.com", "pw-e", "Eve", "E").isSuccess());
        // a client of the org, and one of another portal who is also a contact
        app.api.LocalCapHandlers.makeClient(app.api.LocalService.getInstance(), ServiceTestAccounts.signUp(client, "cal@example.com", "pw-c", "Cal", "C").getData().getString("user_id"));
        app.api.LocalCapHandlers.makeClient(app.api.LocalService.getInstance(), client.send(new app.protocol.ApiRequest("SIGN_UP").addParam("email", "zoe@beta.test").addParam("password", "pw-z")
                .addParam("first_name", "Zoe").addParam("last_name", "Z").addParam("org_id", "beta.portal.example"), null).getData().getString("user_id"));
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        client.send(new app.protocol.ApiRequest("CREATE_RELATION").addParam("email", "dan@example.com")
                .addParam("first_name", "Dan").addParam("last_name", "D"), null);
        // a colleague who is also a contact
        client.send(new app.protocol.ApiRequest("CREATE_RELATION").addParam("email", "eve@example.com"), null);
        client.send(new app.protocol.ApiRequest("CREATE_RELATION").addParam("email", "zoe@beta.test"), null);

        // the new-chat screen's contact list (a contact and a colleague) opens the filter from its menu
        com.belrazo.mepsdk.internal.landing.MainActivity main = (com.belrazo.mepsdk.internal.landing.MainActivity) tests.start.LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        main.findViewById(IdRes.fab).performClick();
        com.belrazo.mepsdk.internal.landing.CreateChatActivity newChat = Robolectric.buildActivity(
                com.belrazo.mepsdk.internal.landing.CreateChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList("Dan D", "Eve E", "Zoe Z", "Cal C"), names(newChat));
        assertTrue(shadowOf(newChat).clickMenuItem(IdRes.e2_contact_filter));
        org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(newChat).getNextStartedActivityForResult();
        MXStackActivity activity = Robolectric.buildActivity(MXStackActivity.class, opened.intent).setup().get();
        ShadowLooper.idleMainLooper();

        tests.start.LaunchApp.screenshot(activity, "e2-contact-filter.png");
        View confirm = activity.findViewById(IdRes.btnConfirm);
        assertFalse(confirm.isEnabled());
        // the clients row asks which clients, its button reads Apply
        activity.findViewById(IdRes.layoutClient).performClick();
        androidx.appcompat.app.AlertDialog which = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Apply", which.getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText().toString());
        which.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        activity.findViewById(IdRes.layoutExternal).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.iconShowExternals).getVisibility());
        confirm.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(4, shadowOf(activity).getResultIntent().getIntExtra("contact_filter_type", 0));
        assertTrue(activity.isFinishing());

        // external: the contacts outside the org, not the colleagues, even one who is a contact
        shadowOf(newChat).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList("Dan D", "Zoe Z"), names(newChat));

        // clients, external users only: the clients outside the org
        assertTrue(shadowOf(newChat).clickMenuItem(IdRes.e2_contact_filter));
        opened = shadowOf(newChat).getNextStartedActivityForResult();
        activity = Robolectric.buildActivity(MXStackActivity.class, opened.intent).setup().get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(IdRes.layoutClient).performClick();
        which = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        which.getListView().performItemClick(null, 1, 1);
        which.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(IdRes.btnConfirm).performClick();
        shadowOf(newChat).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        ShadowLooper.idleMainLooper();
        tests.start.LaunchApp.screenshot(newChat, "e2-external-clients.png");
        assertEquals(java.util.Arrays.asList("Zoe Z"), names(newChat));
    }

    private static java.util.List<String> names(Activity screen) {
        android.widget.ListView list = findList(screen.getWindow().getDecorView());
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(String.valueOf(list.getAdapter().getItem(i)));
        return names;
    }

    @Test
    public void resetShowsEveryoneAgain() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());

        MXStackActivity activity = open(4);
        View reset = activity.findViewById(IdRes.button);
        assertTrue(reset.isEnabled());
        reset.performClick();
        assertEquals(View.GONE, activity.findViewById(IdRes.iconShowExternals).getVisibility());
        assertFalse(reset.isEnabled());
        assertTrue(activity.findViewById(IdRes.btnConfirm).isEnabled());
    }
}
