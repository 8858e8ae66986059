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
}
