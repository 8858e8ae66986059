package partc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.RadioButton;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.belrazo.mepwl.login.LoginData;
import com.belrazo.mepwl.login.SignupPresenter;
import com.talmelor.summitven.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.api.LocalService;
import app.api.LocalVerificationHandlers;
import app.core.ClientFactory;
import app.data.Resource;
import app.meet.BinderControllerImpl;
import app.protocol.ApiRequest;
import app.twofa.TwoFactorFragment;

/** C6: the two-factor page sends a code to the address picked; only that code verifies. */
@RunWith(RobolectricTestRunner.class)
public class TwoFactorTest {
    private static final String EMAIL = "ada@example.com";

    @Before
    public void accountExists() {
        ApiClient client = new ApiClient(LocalService.reset());
        ClientFactory.setApiClient(client);
        client.send(new ApiRequest("SIGN_UP").addParam("email", EMAIL).addParam("password", "secret-1"), null);
        client.send(new ApiRequest("LOGOUT"), null);
    }

    @Test
    public void sendsCodeToPickedEmailAndOnlyThatCodeVerifies() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putParcelable("login_data", new LoginData(100));
        args.putString("displayed_email", EMAIL);
        args.putString("displayed_phone_number", "+15550100");
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, TwoFactorFragment.Companion.newInstance(args)).commitNow();
        assertTrue(((RadioButton) host.findViewById(R.id.radio_btn_email_item)).isChecked());
        host.findViewById(R.id.btn_send).performClick();
        ShadowLooper.idleMainLooper();

        String code = LocalVerificationHandlers.lastCode(EMAIL);
        assertNotNull("no code went to " + EMAIL, code);
        SignupPresenter model = new ViewModelProvider(host, new BinderControllerImpl()).get(SignupPresenter.class);
        assertEquals(Resource.Status.COMPLETED, model.getVerificationState().getValue().getStatus());

        model.verifyCode(null, null, EMAIL, null, true, code.equals("000000") ? "111111" : "000000");
        assertEquals(400, model.getVerifyResult().getValue().getCode());
        model.verifyCode(null, null, EMAIL, null, true, code);
        assertEquals(Resource.Status.COMPLETED, model.getVerifyResult().getValue().getStatus());
        assertEquals(ClientFactory.getApiClient().getStringProperty(
                model.getVerifyResult().getValue().getData().getItemId(), "", "email"), EMAIL);
    }

    /** From the start: a password sign-in of an account with two-factor on asks for the code sent to the email picked, then lands. */
    @Test
    public void passwordSignInAsksForTheCodeThenLands() throws Exception {
        ApiClient client = ClientFactory.getApiClient();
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
        assertEquals("eve@example.com", ((android.widget.TextView) page.findViewById(R.id.tv_email_item_subtitle)).getText().toString());
        page.findViewById(R.id.btn_send).performClick();
        ShadowLooper.idleMainLooper();
        ((com.belrazo.mepsdk.widget.MXVerifyCodeView) page.findViewById(R.id.verify_code_view)).setCode(LocalVerificationHandlers.lastCode("eve@example.com"));
        ShadowLooper.idleMainLooper();
        android.app.Dialog trust = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) trust).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        android.content.Intent landed = org.robolectric.Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(com.belrazo.mepsdk.internal.landing.MainActivity.class.getName(), landed.getComponent().getClassName());
        assertTrue(!client.getSessionKey().isEmpty());
    }
}
