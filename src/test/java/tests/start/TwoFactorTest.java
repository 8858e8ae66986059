package tests.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import androidx.fragment.app.FragmentActivity;

import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.api.LocalService;
import app.api.LocalVerificationHandlers;
import app.protocol.ApiRequest;

/** The two-factor page sends a code to the address picked; that code signs in. */
@RunWith(RobolectricTestRunner.class)
public class TwoFactorTest {
    /** From the start: a password sign-in with two-factor on sends a code to the phone picked; the next page names and takes it. */
    @Test
    public void codeSentByTextMessageSignsIn() throws Exception {
        ApiClient client = app.meet.ServiceTestAccounts.freshService();
        client.send(new ApiRequest("SIGN_UP").addParam("email", "eve@example.com").addParam("password", "pw-eve")
                .addParam("phone_number", "+15550111").addParam("org_id", "acme.portal.example").addParam("org_name", "Acme"), null);
        app.api.LocalCapHandlers.setTwoFactor(LocalService.getInstance(), client.getUserId(), true);
        client.send(new ApiRequest("LOGOUT"), null);

        FragmentActivity start = StartTest.portalPage("acme");
        ((android.widget.EditText) start.findViewById(R.id.login_email)).setText("eve@example.com");
        ((android.widget.EditText) start.findViewById(R.id.login_password)).setText("pw-eve");
        start.findViewById(R.id.login_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue("no session before the second factor", client.getSessionKey().isEmpty());

        android.content.Intent twoFa = org.robolectric.Shadows.shadowOf(start).getNextStartedActivity();
        assertEquals(com.belrazo.mepwl.twofa.TwoFAActivity.class.getName(), twoFa.getComponent().getClassName());
        FragmentActivity page = (FragmentActivity) Robolectric.buildActivity(com.belrazo.mepwl.twofa.TwoFAActivity.class, twoFa).setup().get();
        assertEquals("Two-factor verification", String.valueOf(((androidx.appcompat.widget.Toolbar) page.findViewById(R.id.toolbar)).getTitle()));
        assertEquals("eve@example.com", ((android.widget.TextView) page.findViewById(R.id.tv_email_item_subtitle)).getText().toString());
        page.findViewById(R.id.radio_btn_sms_item).performClick();
        page.findViewById(R.id.btn_send).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(((android.widget.TextView) page.findViewById(R.id.tv_verify_verification_code_subtitle)).getText().toString().contains("+15550111"));
        assertEquals("Verification code", String.valueOf(((android.widget.EditText) ((android.view.ViewGroup) page.findViewById(R.id.verify_code_view)).getChildAt(0)).getHint()));
        ((android.widget.EditText) ((android.view.ViewGroup) page.findViewById(R.id.verify_code_view)).getChildAt(0))
                .setText(LocalVerificationHandlers.lastCode("+15550111"));
        ShadowLooper.idleMainLooper();
        android.app.Dialog trust = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) trust).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        android.content.Intent landed = org.robolectric.Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(com.belrazo.mepsdk.internal.landing.MainActivity.class.getName(), landed.getComponent().getClassName());
        assertTrue(!client.getSessionKey().isEmpty());
    }
}
