package tests.start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.talmelor.summitven.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.config.IdRes;
import app.meet.ServiceTestAccounts;
import app.model.Account;
import app.protocol.ApiRequest;

/** From the landing screen's account settings, add a second account, then switch back to the first. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SwitchAccountTest {

    @After
    public void forgetAccounts() {
        for (Account a : new java.util.ArrayList<>(AccountManager.getInstance().getAccounts())) {
            AccountManager.getInstance().unlinkLocal(a, null);
        }
    }

    private static Activity open(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** On a portal's sign-in page (of the start or of Add account): sign in there. */
    private static void signIn(Activity page, String email) {
        ((EditText) page.findViewById(R.id.login_email)).setText(email);
        ((EditText) page.findViewById(R.id.login_password)).setText("secret-1");
        page.findViewById(R.id.login_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addASecondAccountThenSwitchBack() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        client.send(new ApiRequest("SIGN_UP").addParam("email", "ann@example.com").addParam("password", "secret-1")
                .addParam("first_name", "Ann").addParam("org_id", "acme.portal.example"), null);
        String ann = client.getUserId();
        client.send(new ApiRequest("SIGN_UP").addParam("email", "bob@example.com").addParam("password", "secret-1")
                .addParam("first_name", "Bob").addParam("org_id", "beta.portal.example"), null);
        client.send(new ApiRequest("LOGOUT"), null);

        FragmentActivity start = StartTest.portalPage("acme");
        signIn(start, "ann@example.com");
        Activity main = open(start);
        assertEquals(MainActivity.class, main.getClass());

        // the title bar's Account button: account settings, whose account menu lists the accounts
        main.findViewById(R.id.main_account).performClick();
        Activity settings = open(main);
        shadowOf(settings).getOptionsMenu().findItem(R.id.Ol).getActionView().performClick();
        Activity accounts = open(settings);
        assertEquals("Accounts", accounts.getTitle().toString());
        accounts.findViewById(R.id.btn_add_account).performClick();
        Activity add = open(accounts);
        ShadowLooper.idleMainLooper();
        TextView manually = add.findViewById(R.id.tv_log_in_manually_hint);
        ((android.text.Spanned) manually.getText()).getSpans(0, manually.length(), android.text.style.ClickableSpan.class)[0].onClick(manually);
        ShadowLooper.idleMainLooper();
        ((EditText) add.findViewById(R.id.login_site_name)).setText("beta");
        add.findViewById(R.id.login_continue).performClick();
        ShadowLooper.idleMainLooper();
        signIn(add, "bob@example.com");
        assertEquals(MainActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        assertEquals("beta.portal.example", AccountManager.getInstance().getCurrentAccount().getDomain());

        Activity again = Robolectric.buildActivity(accounts.getClass()).setup().get();
        ListView list = again.findViewById(R.id.list_accounts);
        assertEquals("Ann (acme.portal.example)", list.getAdapter().getItem(0));
        assertEquals("Bob (beta.portal.example)", list.getAdapter().getItem(1));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowLooper.idleMainLooper();

        assertEquals("acme.portal.example", AccountManager.getInstance().getCurrentAccount().getDomain());
        assertEquals(ann, client.getUserId());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        LaunchApp.titleThenBack(accounts, "Accounts");

        // Ann signs out on her account screen: the start goes on with Bob, still signed in here
        Activity annMain = LaunchApp.launch();
        annMain.findViewById(R.id.main_account).performClick();
        Activity annSettings = open(annMain);
        annSettings.findViewById(IdRes.Oq).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Activity restarted = LaunchApp.launch();
        LaunchApp.screenshot(restarted, "c7-signed-out-one.png");
        assertEquals(MainActivity.class, restarted.getClass());
        assertEquals("beta.portal.example", AccountManager.getInstance().getCurrentAccount().getDomain());
        // and the accounts list no longer offers Ann's signed-out account to switch into
        restarted.findViewById(R.id.main_account).performClick();
        Activity bobSettings = open(restarted);
        shadowOf(bobSettings).getOptionsMenu().findItem(R.id.Ol).getActionView().performClick();
        ListView left = open(bobSettings).findViewById(R.id.list_accounts);
        assertEquals(1, left.getAdapter().getCount());
        assertEquals("Bob (beta.portal.example)", left.getAdapter().getItem(0));
    }
}
