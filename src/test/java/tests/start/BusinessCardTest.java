package tests.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.talmelor.summitven.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.api.LocalOrgConsole;
import app.api.LocalCapHandlers;
import app.api.LocalService;
import app.api.LocalVerificationHandlers;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiResponse;
import app.qrscanner.CameraQrScanner;

/** A member's QR code from another portal, scanned on the account screen or opened as a link while signed in, shows their card. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class BusinessCardTest {
    private String link;
    private static String bobId;

    @Before
    public void bobHasACardAndAdaIsSignedIn() {
        ApiClient client = ServiceTestAccounts.freshService();
        ApiResponse bob = client.send(new app.protocol.ApiRequest("SIGN_UP").addParam("email", "bob@acme.test").addParam("password", "pw-12345")
                .addParam("first_name", "Bob").addParam("org_id", "acme.portal.example").addParam("org_name", "Acme"), null);
        bobId = bob.getData().getString("user_id");
        link = "summitven://acme.portal.example/groupjoin?action=qr_invite&token=" + LocalOrgConsole.issueQrToken(LocalService.getInstance(), bobId);
        ServiceTestAccounts.signOut(client);
    }

    /** Ada signs up from the start and lands. */
    private static Activity adaLands() throws Exception {
        androidx.fragment.app.FragmentActivity start = StartTest.signedOutStart(R.id.btn_unlock_sign_up);
        ((android.widget.EditText) start.findViewById(R.id.et_signup_first_name)).setText("Ada");
        ((android.widget.EditText) start.findViewById(R.id.et_signup_email)).setText("ada@example.com");
        ((android.widget.EditText) start.findViewById(R.id.et_signup_password)).setText("pw-12345");
        start.findViewById(R.id.btn_signup).performClick();
        ShadowLooper.idleMainLooper();
        Activity main = Robolectric.buildActivity(com.belrazo.mepsdk.internal.landing.MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The link-scheme activity the link went to, then the card page it opens. */
    private static Activity cardPage() {
        Intent scheme;
        do {
            scheme = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (scheme != null && !MoxoSchemeActivity.class.getName().equals(scheme.getComponent().getClassName()));
        assertNotNull("the link went nowhere", scheme);
        Activity handler = Robolectric.buildActivity(MoxoSchemeActivity.class, scheme).setup().get();
        ShadowLooper.idleMainLooper();
        Activity card = Robolectric.buildActivity(OnBoardingActivity.class, shadowOf(handler).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return card;
    }

    private static Activity card() {
        Activity card = cardPage();
        assertEquals(View.VISIBLE, card.findViewById(R.id.business_card_group).getVisibility());
        assertNotNull("no back on the card", ((androidx.appcompat.widget.Toolbar) card.findViewById(R.id.business_card_toolbar)).getNavigationIcon());
        assertEquals("Bob", ((TextView) card.findViewById(R.id.business_card_name)).getText().toString().trim());
        assertEquals(card.getString(R.string.Join_x_on_the_y_Portal, "Bob", "Acme"), ((TextView) card.findViewById(R.id.business_card_text)).getText().toString());
        return card;
    }

    @Test
    public void scannedCodeShowsTheMembersCard() throws Exception {
        Activity main = adaLands();
        main.findViewById(R.id.main_account).performClick();
        Activity account = Robolectric.buildActivity(ProfileDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        CameraQrScanner.showCode(link);
        account.findViewById(R.id.ub).performClick();
        ShadowLooper.idleMainLooper();
        Activity card = card();
        LaunchApp.screenshot(card, "business-card.png");
        // Connect opens Ada's chat with Bob
        card.findViewById(R.id.business_card_connect).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ApiClient client = app.core.ClientFactory.getApiClient();
        app.protocol.ResponseData relation = client.send(new app.protocol.ApiRequest("RETRIEVE_LIST").addParam("property", "relations"), null).getData().getList("relations").get(0);
        assertEquals("bob@acme.test", relation.getString("email"));
        // the direct chat with Bob: the new-chat page's Bob opens it too
        main.findViewById(R.id.fab).performClick();
        assertEquals(relation.getString("board_id"), tests.home.StartNewChatTest.tapContact(shadowOf(main).getNextStartedActivity(), "Bob", false));
    }

    @Test
    public void linkOpenedWhileSignedInShowsTheCard() throws Exception {
        adaLands();
        linkOpenedShowsTheCard();
    }

    @Test
    public void linkOpenedSignedOutShowsTheCard() throws Exception {
        linkOpenedShowsTheCard();
    }

    /** A made-up card's link: the signed-in user stays signed in and reads that the code is invalid. */
    @Test
    public void madeUpLinkWhileSignedInShowsTheInvalidCard() throws Exception {
        adaLands();
        link = "summitven://nowhere.portal.example/groupjoin?action=qr_invite&token=made-up";
        openLink();
        Activity card = cardPage();
        LaunchApp.screenshot(card, "business-card-invalid.png");
        assertEquals(View.VISIBLE, card.findViewById(R.id.business_card_invalid_group).getVisibility());
        assertEquals("Invalid QR Code", ((TextView) card.findViewById(R.id.business_card_text)).getText().toString());
        org.junit.Assert.assertTrue(card.findViewById(R.id.business_card_text).isShown());
        org.junit.Assert.assertTrue(app.config.AppServices.isLoggedIn());
        // a made-up code on a portal that exists reads the same
        link = "summitven://acme.portal.example/groupjoin?action=qr_invite&token=not-a-token";
        openLink();
        card = cardPage();
        LaunchApp.screenshot(card, "business-card-invalid-acme.png");
        assertEquals("Invalid QR Code", ((TextView) card.findViewById(R.id.business_card_text)).getText().toString());
        org.junit.Assert.assertTrue(card.findViewById(R.id.business_card_text).isShown());
        // its Create Account opens the sign-up for that portal
        card.findViewById(R.id.business_card_connect).performClick();
        Activity signup = Robolectric.buildActivity(OnBoardingActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        org.junit.Assert.assertTrue(signup.findViewById(R.id.btn_signup).isShown());
    }

    /** Signed out, "Create Account to Connect" opens the sign-up for Bob's portal; once signed up, Ada's chat with Bob opens. */
    @Test
    public void createAccountToConnectSignsUpThenOpensTheChat() throws Exception {
        openLink();
        Activity card = card();
        android.widget.Button connect = card.findViewById(R.id.business_card_connect);
        assertEquals(card.getString(R.string.Create_Account_to_Connect), connect.getText().toString());
        connect.performClick();
        Activity signup = Robolectric.buildActivity(OnBoardingActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        LaunchApp.screenshot(signup, "business-card-sign-up.png");
        EditText email = signup.findViewById(R.id.et_signup_email);
        assertEquals("", email.getText().toString());
        ((EditText) signup.findViewById(R.id.et_signup_first_name)).setText("Ada");
        email.setText("ada@example.com");
        ((EditText) signup.findViewById(R.id.et_signup_password)).setText("pw-12345");
        signup.findViewById(R.id.btn_signup).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("acme.portal.example", LocalService.getInstance().readProperty(
                app.core.ClientFactory.getApiClient().getUserId(), "", "org_id"));
        landsInTheChatWithBob(signup, "business-card-signed-up-chat.png");
    }

    /** Signed out on a freemium portal, "Create Account to Connect": the code sent to the email, then a name and password make the account and open the chat with Bob. */
    @Test
    public void createAccountOnAFreemiumPortalVerifiesTheEmailThenOpensTheChat() throws Exception {
        Activity join = freemiumCodePage("nell@example.com");
        assertEquals(join.getString(R.string.We_just_sent_a_verification_code_to_your_email, "nell@example.com"),
                ((TextView) join.findViewById(R.id.tv_verify_verification_code_subtitle)).getText().toString());
        EditText code = (EditText) ((android.view.ViewGroup) join.findViewById(R.id.verify_code_view)).getChildAt(0);
        String sent = LocalVerificationHandlers.lastCode("nell@example.com");
        code.setText("000000".equals(sent) ? "111111" : "000000");
        ShadowLooper.idleMainLooper();
        assertEquals(join.getString(R.string.Incorrect_verification_code_Please_try_again),
                ((TextView) join.findViewById(R.id.tv_verify_verification_code_error)).getText().toString());
        code.requestFocus();
        code.setText(sent);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        View page = ((androidx.fragment.app.FragmentActivity) join).getSupportFragmentManager().findFragmentByTag("ConfirmSignupFragment").getView();
        assertEquals(join.getString(R.string.Setup_your_profile), ((TextView) page.findViewById(R.id.tv_title_signup)).getText().toString());
        assertEquals("nell@example.com", ((EditText) page.findViewById(R.id.edit_account_id_signup)).getText().toString());
        assertTrue(page.findViewById(R.id.btn_create_account).isShown());
        // the account is made on Bob's portal and Nell is signed in, lands and is in the chat; her password signs her in again
        createAccount(page, "Nell Hart", "Nell-pass-1");
        ApiClient client = app.core.ClientFactory.getApiClient();
        assertEquals("nell@example.com", LocalService.getInstance().readProperty(client.getUserId(), "", "email"));
        assertEquals("acme.portal.example", LocalService.getInstance().readProperty(client.getUserId(), "", "org_id"));
        landsInTheChatWithBob(join, "freemium-chat.png");
        client.send(new app.protocol.ApiRequest("LOGOUT"), null);
        assertTrue(client.send(new app.protocol.ApiRequest("LOGIN").addParam("email", "nell@example.com").addParam("password", "Nell-pass-1"), null).isSuccess());
    }

    /** Signed out on a freemium portal, an address with an account there already: Create Account offers to log in with it. */
    @Test
    public void createAccountOnAFreemiumPortalWithAnAddressInUseOffersToLogIn() throws Exception {
        ApiClient client = app.core.ClientFactory.getApiClient();
        client.send(new app.protocol.ApiRequest("SIGN_UP").addParam("email", "cy@acme.test").addParam("password", "Cy-pass-1")
                .addParam("first_name", "Cy").addParam("org_id", "acme.portal.example"), null);
        ServiceTestAccounts.signOut(client);
        Activity join = freemiumCodePage("cy@acme.test");
        ((EditText) ((android.view.ViewGroup) join.findViewById(R.id.verify_code_view)).getChildAt(0))
                .setText(LocalVerificationHandlers.lastCode("cy@acme.test"));
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        createAccount(((androidx.fragment.app.FragmentActivity) join).getSupportFragmentManager()
                .findFragmentByTag("ConfirmSignupFragment").getView(), "Cy Lee", "Other-pass-1");
        assertEquals(join.getString(R.string.wl_signup_existing_message, "cy@acme.test"),
                ((TextView) join.findViewById(R.id.tv_signup_outcome_message)).getText().toString());
        // its Log In: the portal's sign-in, the address typed in
        join.findViewById(R.id.btn_signup_outcome).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("cy@acme.test", ((EditText) join.findViewById(R.id.login_email)).getText().toString());
        // her password signs her in and the chat with Bob opens
        ((EditText) join.findViewById(R.id.login_password)).setText("Cy-pass-1");
        join.findViewById(R.id.login_button).performClick();
        ShadowLooper.idleMainLooper();
        landsInTheChatWithBob(join, "freemium-existing-chat.png");
    }

    /** Signed out, the freemium card's "Create Account to Connect" with email typed and sent: the page that takes the code. */
    private Activity freemiumCodePage(String email) throws Exception {
        LocalCapHandlers.setOrgCap(LocalService.getInstance(), "acme.portal.example", "is_freemium", true);
        LaunchApp.launch();
        openLink();
        Activity card = card();
        card.findViewById(R.id.business_card_connect).performClick();
        Activity join = Robolectric.buildActivity(OnBoardingActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) join.findViewById(R.id.edit_email_signup)).setText(email);
        join.findViewById(R.id.btn_continue).performClick();
        ShadowLooper.idleMainLooper();
        return join;
    }

    /** The name-and-password page filled in, Create Account tapped and the terms agreed to. */
    private static void createAccount(View page, String name, String password) {
        ((EditText) page.findViewById(R.id.edit_full_name_signup)).setText(name);
        ((com.google.android.material.textfield.TextInputLayout) ((android.view.ViewGroup) page.findViewById(R.id.password_view)).getChildAt(0))
                .getEditText().setText(password);
        page.findViewById(R.id.btn_create_account).performClick();
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Signed out, "Log in to connect": once Ada has signed in, her chat with Bob opens. */
    @Test
    public void logInToConnectOpensTheChatOnceSignedIn() throws Exception {
        ApiClient client = app.core.ClientFactory.getApiClient();
        ServiceTestAccounts.signUp(client, "ada@example.com", "pw-12345", "Ada", "");
        ServiceTestAccounts.signOut(client);
        openLink();
        TextView logIn = card().findViewById(R.id.business_card_login_link);
        ((android.text.Spanned) logIn.getText()).getSpans(0, logIn.length(), android.text.style.ClickableSpan.class)[0].onClick(logIn);
        Activity login = Robolectric.buildActivity(OnBoardingActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) login.findViewById(R.id.login_email)).setText("ada@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("pw-12345");
        login.findViewById(R.id.login_button).performClick();
        ShadowLooper.idleMainLooper();
        landsInTheChatWithBob(login, "business-card-logged-in-chat.png");
    }

    /** Signed in, back on a card and Leave close the card: the landing screen under it shows again, not the signed-out first page. */
    @Test
    public void leavingTheCardWhileSignedInReturnsToTheLanding() throws Exception {
        adaLands();
        openLink();
        leave(card());
        link = "summitven://acme.portal.example/groupjoin?action=qr_invite&token=not-a-token";
        openLink();
        leave(cardPage());
    }

    /** Back on a card, then Cancel in the dialog that asks: the card stays open. */
    @Test
    public void cancelingTheLeaveDialogKeepsTheCard() throws Exception {
        openLink();
        Activity card = card();
        ((androidx.activity.ComponentActivity) card).getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        View shown = card.findViewById(R.id.business_card_group);
        org.junit.Assert.assertFalse("the card closed", card.isFinishing() || shown == null);
        assertTrue(shown.isShown());
    }

    private static void leave(Activity card) {
        ((androidx.activity.ComponentActivity) card).getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        org.junit.Assert.assertTrue("the card is still open", card.isFinishing());
        org.junit.Assert.assertNull(card.findViewById(R.id.btn_unlock_log_in));
        org.junit.Assert.assertTrue(app.config.AppServices.isLoggedIn());
    }

    /** The landing screen the sign-in opened, then the chat it opens on its own: Ada's conversation with Bob. */
    private static void landsInTheChatWithBob(Activity signIn, String shot) throws Exception {
        Robolectric.buildActivity(com.belrazo.mepsdk.internal.landing.MainActivity.class, shadowOf(signIn).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no chat opened", next);
        Activity chat = Robolectric.buildActivity(com.belrazo.mepsdk.domain.OpenChat.ChatActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        LaunchApp.screenshot(chat, shot);
        assertEquals("Bob", String.valueOf(chat.getTitle()));
        String boardId = ((com.belrazo.binder.ui.vo.UserBinderVO) parcel.ParcelUtils.unwrap(next.getBundleExtra(
                com.belrazo.binder.ui.util.ActivityNavigator.EXTRA_ARGS).getParcelable(com.belrazo.binder.ui.vo.UserBinderVO.NAME))).toUserBinder().getBoardId();
        assertEquals("the chat is not with Bob", bobId, LocalService.getInstance().readProperty(boardId, bobId, "user_id"));
    }

    private void linkOpenedShowsTheCard() throws Exception {
        openLink();
        card();
    }

    private void openLink() {
        Robolectric.buildActivity(OnBoardingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setClass(RuntimeEnvironment.getApplication(), OnBoardingActivity.class)).setup();
        ShadowLooper.idleMainLooper();
    }
}
