package tests.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.api.LocalOrgConsole;
import app.api.LocalService;
import app.meet.ServiceTestAccounts;
import app.meet.SessionManager;
import app.protocol.ApiRequest;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.profile.ProfileFragment;
import com.belrazo.mepsdk.profile.editor.EditEmailPhoneActivity;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView;
import com.belrazo.mepsdk.widget.MXProfileItemView2;
import tests.start.LaunchApp;
import tests.start.StartTest;
import tests.home.TimelineTabTest;

/** From the app's start: the Profile tab shows my account; its editors change my email, password and name. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTabTest {

    @Test
    public void profileTabShowsMeAndOpensEditors() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "Lee").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        BottomNavigationView nav = main.findViewById(R.id.main_bottom_nav);
        nav.setSelectedItemId(R.id.tab_profile);
        ShadowLooper.idleMainLooper();

        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_profile);
        assertTrue(tab instanceof ProfileFragment);
        View v = tab.getView();
        assertEquals("Ann", ((TextView) v.findViewById(R.id.nameText)).getText().toString());
        MXProfileDetailItemView email = v.findViewById(R.id.emailItem);
        assertEquals("ann@example.com", email.getSubtitle().toString());

        // the floating EDIT covers no row's EDIT
        android.graphics.Rect fab = new android.graphics.Rect(), rowEdit = new android.graphics.Rect();
        v.findViewById(R.id.actionFab).getGlobalVisibleRect(fab);
        v.findViewById(R.id.emailEditButton).getGlobalVisibleRect(rowEdit);
        assertFalse(fab + " " + rowEdit, android.graphics.Rect.intersects(fab, rowEdit));
        v.findViewById(R.id.emailEditButton).performClick();
        Intent edit = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(EditEmailPhoneActivity.class.getName(), edit.getComponent().getClassName());
        EditEmailPhoneActivity editor = Robolectric.buildActivity(EditEmailPhoneActivity.class, edit).setup().get();
        assertEquals("Edit email", editor.getTitle().toString());
        ((EditText) editor.findViewById(R.id.edit_value)).setText("ann at example");
        editor.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Enter a valid email address", ((TextView) editor.findViewById(R.id.tv_error)).getText().toString());
        ((EditText) editor.findViewById(R.id.edit_value)).setText("ann.lee@example.com");
        editor.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("ann.lee@example.com", email.getSubtitle().toString());

        MXProfileItemView2 password = v.findViewById(R.id.passwordItem);
        assertEquals("Change Password", password.getTitle().toString());
        password.performClick();
        Intent pw = Shadows.shadowOf(main).getNextStartedActivity();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, pw).setup().get();
        TextView result = change.findViewById(R.id.password_result);
        type(change, "pw-a", "second-pass", "second-pas");
        assertEquals("The two new passwords are not the same.", result.getText().toString());
        type(change, "wrong", "second-pass", "second-pass");
        assertEquals("The current password is not right.", result.getText().toString());
        type(change, "pw-a", "second-pass", "second-pass");
        assertTrue(change.isFinishing());

        // the edit form's back arrow closes it
        v.findViewById(R.id.actionFab).performClick();
        ShadowLooper.idleMainLooper();
        LaunchApp.screenshot(main, "i1-profile-edit.png");
        Toolbar formBar = main.getSupportFragmentManager().findFragmentById(R.id.main_container).getView().findViewById(R.id.toolbar);
        for (int i = 0; i < formBar.getChildCount(); i++) {
            if (formBar.getChildAt(i) instanceof android.widget.ImageButton) formBar.getChildAt(i).performClick();
        }
        ShadowLooper.idleMainLooper();
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof profile.edit.ProfileEditFragment);

        v.findViewById(R.id.actionFab).performClick();
        ShadowLooper.idleMainLooper();
        View form = main.getSupportFragmentManager().findFragmentById(R.id.main_container).getView();
        ((EditText) form.findViewById(R.id.name_edit)).setText("Anna Lee");
        ((Toolbar) form.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_save, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Anna", ((TextView) v.findViewById(R.id.nameText)).getText().toString());
        LaunchApp.screenshot(main, "i1-profile.png");

        // the new address and password sign in; the old address no longer does
        ServiceTestAccounts.signOut(client);
        assertFalse(ServiceTestAccounts.signIn(client, "ann@example.com", "second-pass").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann.lee@example.com", "second-pass").isSuccess());
    }

    /** The edit form opened on the Profile tab closes when another tab is chosen, not left over that tab. */
    @Test
    public void editFormClosesWhenAnotherTabIsChosen() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "Lee").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        MainActivity main = (MainActivity) LaunchApp.launch();
        BottomNavigationView nav = main.findViewById(R.id.main_bottom_nav);
        nav.setSelectedItemId(R.id.tab_profile);
        ShadowLooper.idleMainLooper();
        main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_profile).getView()
                .findViewById(R.id.actionFab).performClick();
        ShadowLooper.idleMainLooper();
        nav.setSelectedItemId(R.id.tab_timeline);
        ShadowLooper.idleMainLooper();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            assertFalse(String.valueOf(f), f instanceof profile.edit.ProfileEditFragment && f.isVisible());
        }
    }

    /** A name saved from the edit button of my details (my entry in a chat's members) shows on them at once. */
    @Test
    public void nameEditedFromMyDetailsShowsOnThem() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "Lee").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        TimelineTabTest.createChat(client, "Plan");

        ProfileDetailsActivity details = StatusFromMyDetailsTest.openMemberProfile("Plan", "Ann");
        details.findViewById(R.id.edit_fab).performClick();
        ShadowLooper.idleMainLooper();
        View form = details.getSupportFragmentManager().findFragmentById(R.id.profile_container).getView();
        ((EditText) form.findViewById(R.id.name_edit)).setText("Anna Bell");
        ((Toolbar) form.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_save, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Anna", ((TextView) details.findViewById(R.id.name_text)).getText().toString());
        LaunchApp.screenshot(details, "i1-my-details-name.png");
    }

    private static void type(ChangePasswordActivity a, String old, String next, String confirm) {
        ((EditText) a.findViewById(R.id.password_old)).setText(old);
        ((EditText) a.findViewById(R.id.password_new)).setText(next);
        ((EditText) a.findViewById(R.id.password_confirm)).setText(confirm);
        a.findViewById(R.id.password_save).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The email and phone editors refuse another user's address or number (in any form) with the service's message;
     * that user still signs in. Tove's own new number, typed in the national form, signs her in.
     */
    @Test
    public void anotherUsersEmailOrPhoneIsRefused() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "olek@example.com", "pw-o", "Olek", "O").isSuccess());
        assertTrue(client.send(new ApiRequest("SIGN_UP").addParam("email", "pia@example.com")
                .addParam("phone_number", "+15105550142").addParam("password", "pw-p")
                .addParam("first_name", "Pia"), null).isSuccess());
        assertTrue(ServiceTestAccounts.signUp(client, "tove@example.com", "pw-t", "Tove", "T").isSuccess());
        client.send(new ApiRequest("UPDATE_USER").addParam("phone_number", "+15105550100"), null);

        MainActivity main = (MainActivity) LaunchApp.launch();
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_profile);
        ShadowLooper.idleMainLooper();
        View v = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_profile).getView();
        v.findViewById(R.id.emailEditButton).performClick();
        EditEmailPhoneActivity editor = Robolectric.buildActivity(EditEmailPhoneActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.edit_value)).setText("olek@example.com");
        editor.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("This email address is already in use.", ((TextView) editor.findViewById(R.id.tv_error)).getText().toString());
        assertFalse(editor.isFinishing());
        assertEquals("tove@example.com", ((MXProfileDetailItemView) v.findViewById(R.id.emailItem)).getSubtitle().toString());

        v.findViewById(R.id.phoneEditButton).performClick();
        editor = Robolectric.buildActivity(EditEmailPhoneActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.edit_value)).setText("+1 510-555-0142");
        editor.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("This phone number is already in use.", ((TextView) editor.findViewById(R.id.tv_error)).getText().toString());
        ((EditText) editor.findViewById(R.id.edit_value)).setText("(510) 555-0188");
        editor.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
        LaunchApp.screenshot(main, "i1-phone.png");

        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "olek@example.com", "pw-o").isSuccess());
        assertFalse(ServiceTestAccounts.signIn(client, "olek@example.com", "pw-t").isSuccess());
        assertTrue(client.send(new ApiRequest("LOGIN").addParam("phone_number", "+15105550142").addParam("password", "pw-p"), null).isSuccess());
        assertTrue(client.send(new ApiRequest("LOGIN").addParam("phone_number", "+15105550188").addParam("password", "pw-t"), null).isSuccess());
    }

    /** The notification level picked on the Profile tab is stored on the account and shown checked next time. */
    @Test
    public void notificationLevelIsSavedAndRestored() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "Kim").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "bo@example.com", "pw-b").isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        BottomNavigationView nav = main.findViewById(R.id.main_bottom_nav);
        nav.setSelectedItemId(R.id.tab_profile);
        ShadowLooper.idleMainLooper();
        View v = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_profile).getView();
        ((RadioGroup) v.findViewById(R.id.notificationGroup)).check(R.id.notificationLevel20Radio);
        ShadowLooper.idleMainLooper();
        assertEquals(20, SessionManager.getInstance().getNotificationLevel());

        ProfileFragment again = ProfileFragment.newInstance(false, true);
        main.getSupportFragmentManager().beginTransaction().add(R.id.main_container, again).commitNow();
        assertEquals(R.id.notificationLevel20Radio,
                ((RadioGroup) again.getView().findViewById(R.id.notificationGroup)).getCheckedRadioButtonId());
    }

    /** The account screen's Terms of service and Privacy policy open the pages of the portal signed in to. */
    @Test
    public void termsAndPrivacyOpenThePortalsPages() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(client.send(new ApiRequest("SIGN_UP").addParam("email", "ann@example.com").addParam("password", "pw")
                .addParam("org_id", "acme.portal.example").addParam("org_name", "Acme"), null).isSuccess());
        // with Help and support hidden the account screen shows its second Privacy row too
        LocalOrgConsole.setOrgTag(LocalService.getInstance(), client.getUserId(), "Show_Help_Support", "0");
        ServiceTestAccounts.signOut(client);
        Activity main = StartTest.signInAndLand("acme", "ann@example.com", "pw");
        main.findViewById(R.id.main_account).performClick();
        ProfileDetailsActivity account = Robolectric.buildActivity(ProfileDetailsActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        account.findViewById(R.id.tb).performClick();
        assertEquals("https://acme.portal.example/terms", String.valueOf(Shadows.shadowOf(account).getNextStartedActivity().getData()));
        account.findViewById(R.id.qb).performClick();
        assertEquals("https://acme.portal.example/privacy", String.valueOf(Shadows.shadowOf(account).getNextStartedActivity().getData()));
        LaunchApp.screenshot(account, "account-terms-privacy.png");
        account.findViewById(R.id.Tq).performClick();
        assertEquals("https://acme.portal.example/privacy", String.valueOf(Shadows.shadowOf(account).getNextStartedActivity().getData()));
    }
}
