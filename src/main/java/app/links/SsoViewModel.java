package app.links;

import android.net.Uri;
import android.text.TextUtils;

import androidx.lifecycle.ViewModel;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.meet.ResultCallback;
import app.model.Group2;
import app.model.SsoOption;

/**
 * The single sign-on option of the portal being signed in to (its identity provider), and the
 * portal's org, shared by the sign-in pages of one screen.
 */
public class SsoViewModel extends ViewModel {
    private SsoOption ssoOption;
    private String orgId;
    private Group2 organization;

    public SsoOption getSsoOption() {
        return ssoOption;
    }

    public String getOrgId() {
        return orgId;
    }

    public Group2 getOrganization() {
        return organization;
    }

    /** Reads the portal's org and its identity provider; fails when the portal has no org. */
    public void querySsoOption(String domain, ResultCallback<SsoOption> callback) {
        ApiClient client = ClientFactory.getApiClient();
        // a portal's org is kept under the portal's domain
        String org = domain;
        if (TextUtils.isEmpty(domain) || client.getRawProperty(org, "", "name") == null) {
            callback.onError(404, "no portal " + domain);
            return;
        }
        orgId = org;
        organization = new Group2(org);
        ssoOption = new SsoOption(client.getStringProperty(org, "", "idp_name"), client.getStringProperty(org, "", "idp_id"),
                client.getStringProperty(org, "", "client_idp_name"), client.getStringProperty(org, "", "client_idp_id"),
                client.getLongProperty(org, "", "updated_time"));
        callback.onSuccess(ssoOption);
    }

    public Group2 getCurrentGroup() {
        return organization;
    }

    public void fetchSsoOptions(String domain, ResultCallback<SsoOption> callback) {
        querySsoOption(domain, callback);
    }

    /** The option of the portal a meeting link points at. */
    public void fetchSsoOption(Uri meetLink, ResultCallback<SsoOption> callback) {
        querySsoOption(meetLink != null ? meetLink.getHost() : null, callback);
    }

    /** The option of the portal of that domain. */
    public void fetchSsoOption(String domain, ResultCallback<SsoOption> callback) {
        querySsoOption(domain, callback);
    }
}
