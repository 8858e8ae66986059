package partc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.account.LoadingActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.talmelor.summitven.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.model.Account;
import app.protocol.ApiRequest;

/** C3: after sign-in the loading screen names the account, then opens the landing screen. */
@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
    @Test
    public void signedInAccountLoadsThenLands() {
        app.meet.ServiceTestAccounts.freshService();
        ApiClient client = ClientFactory.getApiClient();
        client.send(new ApiRequest("SIGN_UP").addParam("email", "cy@example.com").addParam("password", "pw"), null);
        Account account = new Account();
        account.put("domain", "acme.example.com");
        account.put("name", "Acme");
        AccountManager.getInstance().addAccount(account);

        LoadingActivity.startLoadingActivity(RuntimeEnvironment.getApplication(), account);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, started).setup().get();
        assertEquals("Acme", ((TextView) loading.findViewById(R.id.accountName)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(MainActivity.class.getName(),
                shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        AccountManager.getInstance().deleteAccount(null, account);
    }
}
