package app.core;

import com.belrazo.mepsdk.account.AccountManager;

import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.model.Account;
import app.model.Group2;
import app.model.SsoOption;

/** The organizations (groups) the app knows: the signed-in one and those of this device's accounts. */
public class OrgDirectory {
    private SsoOption ssoOption = new SsoOption();

    public Group2 getCurrentGroup() {
        return SessionManager.getInstance().getGroup();
    }

    public SsoOption getSsoOption() {
        return ssoOption;
    }

    public void setSsoOption(SsoOption option) {
        ssoOption = option == null ? new SsoOption() : option;
    }

    /** The group served at a link's host: the org the service keeps under that domain, else that of this device's account there. */
    public void getBinderByName(String host, ResultCallback<Group2> callback) {
        Account account = AccountManager.getInstance().getAccountByHost(host);
        if (host != null && ClientFactory.getApiClient().getRawProperty(host, "", "name") != null) {
            callback.onSuccess(new Group2(host));
        } else if (account != null) {
            callback.onSuccess(account.getGroupObject());
        } else {
            callback.onError3(404, "no organization at " + host);
        }
    }
}
