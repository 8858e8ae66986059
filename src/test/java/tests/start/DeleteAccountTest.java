package tests.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.EditText;

import com.belrazo.mepsdk.account.DeleteAccountActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmelor.summitven.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.api.ApiClient;
import app.api.LocalCapHandlers;
import app.api.LocalService;
import app.api.LocalVerificationHandlers;
import app.core.ClientFactory;
import app.protocol.ApiRequest;

/** The signed-in person asks for a code, types it, confirms the notes, and the account is gone. */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountTest {
    private static final String EMAIL = "grace@example.com";

    @Before
    public void signedIn() {
        ApiClient client = app.meet.ServiceTestAccounts.freshService();
        client.send(new ApiRequest("SIGN_UP").addParam("email", EMAIL).addParam("password", "secret-1")
                .addParam("org_id", "acme.portal.example"), null);
        client.send(new ApiRequest("LOGOUT"), null);
        // the org admin lets people delete their accounts
        LocalCapHandlers.setOrgCap(LocalService.getInstance(), "acme.portal.example", "enable_delete_account", true);
    }

    @Test
    public void deletesTheAccountWithTheCodeSentToItsEmail() throws Exception {
        MainActivity main = (MainActivity) StartTest.signInAndLand("acme", EMAIL, "secret-1");
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_profile);
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.deleteAccountItem).performClick();
        DeleteAccountActivity activity = Robolectric.buildActivity(DeleteAccountActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Delete account", String.valueOf(((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));
        assertEquals("To confirm it's you, we'll send a verification code to the email or phone of your acme.portal.example account.",
                ((android.widget.TextView) activity.findViewById(R.id.description_text)).getText().toString());
        activity.findViewById(R.id.btn_send_code).performClick();
        ShadowLooper.idleMainLooper();
        String code = LocalVerificationHandlers.lastCode(EMAIL);
        assertNotNull("no code went to " + EMAIL, code);

        assertEquals("Verification code", ((EditText) activity.findViewById(R.id.verify_code_view)).getHint().toString());
        ((EditText) activity.findViewById(R.id.verify_code_view)).setText(code);
        activity.findViewById(R.id.btn_continue).performClick();
        ShadowLooper.idleMainLooper();
        for (int id : new int[]{R.id.delete_account_note1_switch, R.id.delete_account_note2_switch, R.id.delete_account_note3_switch}) {
            ((CompoundButton) activity.findViewById(id)).setChecked(true);
        }
        activity.findViewById(R.id.btn_delete_account_delete).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse("the deleted account still signs in", ClientFactory.getApiClient().send(new ApiRequest("LOGIN")
                .addParam("email", EMAIL).addParam("password", "secret-1"), null).isSuccess());
        // signed out, told so, and back at the sign-in
        assertTrue(ClientFactory.getApiClient().getSessionKey().isEmpty());
        assertEquals("Your account has been deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(OnBoardingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
