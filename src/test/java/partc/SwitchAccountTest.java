package partc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.belrazo.mepsdk.account.AccountActivity;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.login.SignupPresenter;
import com.talmelor.summitven.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.api.LocalService;
import app.core.ClientFactory;
import app.model.Account;
import app.protocol.ApiRequest;

/** C7: with two accounts signed in, picking the other one on the accounts screen switches to it. */
@RunWith(RobolectricTestRunner.class)
public class SwitchAccountTest {

    private static Account signUp(ApiClient client, String email, String domain) {
        Account a = SignupPresenter.signedIn(client.send(new ApiRequest("SIGN_UP").addParam("email", email)
                .addParam("password", "secret-1"), null), domain);
        AccountManager.getInstance().addAccount(a);
        return a;
    }

    @After
    public void forgetAccounts() {
        for (Account a : new java.util.ArrayList<>(AccountManager.getInstance().getAccounts())) {
            AccountManager.getInstance().unlinkLocal(a, null);
        }
    }

    @Test
    public void pickingTheOtherAccountSwitchesToIt() {
        ApiClient client = new ApiClient(LocalService.reset());
        ClientFactory.setApiClient(client);
        signUp(client, "ann@example.com", "ann.example");
        Account bob = signUp(client, "bob@example.com", "bob.example");

        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_accounts);
        int row = AccountManager.getInstance().getAccounts().indexOf(bob);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ShadowLooper.idleMainLooper();

        assertEquals(bob, AccountManager.getInstance().getCurrentAccount());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
