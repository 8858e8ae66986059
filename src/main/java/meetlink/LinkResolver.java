package meetlink;

import android.net.Uri;
import android.text.TextUtils;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.meet.ResultCallback;
import app.model.Group2;

/** Resolves a link's domain to the portal (org) it belongs to; an error when no portal has it. */
public final class LinkResolver {
    private LinkResolver() {
    }

    public static void resolve(Uri uri, ResultCallback<Group2> callback) {
        resolve(uri == null ? null : uri.getHost(), callback);
    }

    public static void resolve(String domain, ResultCallback<Group2> callback) {
        ApiClient client = ClientFactory.getApiClient();
        // a portal's org is kept under the portal's domain
        if (TextUtils.isEmpty(domain) || client.getRawProperty(domain, "", "name") == null) {
            callback.onError3(404, "no portal " + domain);
            return;
        }
        callback.onSuccess(new Group2(domain));
    }
}
