package app.util;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.meet.ResultCallback;

/**
 * Reports the core client's connection state (ApiClient.ConnectionState's ordinal) each time it
 * changes, until released.
 */
public class ConnectionMonitor {
    private ApiClient client;
    private ApiClient.UserStateListener listener;

    public void register(final ResultCallback<Integer> callback) {
        release();
        if (callback == null) {
            return;
        }
        client = ClientFactory.getApiClient();
        final ApiClient watched = client;
        listener = (state, code) -> callback.onSuccess(watched.getConnectionState().ordinal());
        client.addUserStateListener(listener);
    }

    public void release() {
        if (client != null && listener != null) {
            client.removeUserStateListener(listener);
        }
        client = null;
        listener = null;
    }
}
