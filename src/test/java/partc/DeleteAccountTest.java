package partc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.EditText;

import com.belrazo.mepsdk.account.DeleteAccountActivity;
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
import app.protocol.ApiRequest;

/** C9: the signed-in person asks for a code, types it, confirms the notes, and the account is gone. */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountTest {
    private static final String EMAIL = "grace@example.com";

    @Before
    public void signedIn() {
        ApiClient client = new ApiClient(LocalService.reset());
        ClientFactory.setApiClient(client);
        assertTrue(client.send(new ApiRequest("SIGN_UP").addParam("email", EMAIL).addParam("password", "secret-1"), null).isSuccess());
    }

    @Test
    public void deletesTheAccountWithTheCodeSentToItsEmail() {
        DeleteAccountActivity activity = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
        activity.findViewById(R.id.btn_send_code).performClick();
        ShadowLooper.idleMainLooper();
        String code = LocalVerificationHandlers.lastCode(EMAIL);
        assertNotNull("no code went to " + EMAIL, code);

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
    }
}
