package app.core;

import app.api.ApiClient;
import app.api.LocalService;

/**
 * Hands out the app's one core client. Every getter returns the same client, connected to the
 * service (here the in-process LocalService of stubs/).
 */
public final class ClientFactory {
    private static volatile ApiClient client;

    private ClientFactory() {
    }

    public static ApiClient getApiClient() {
        ApiClient c = client;
        if (c == null) {
            synchronized (ClientFactory.class) {
                if (client == null) {
                    client = new ApiClient(LocalService.getInstance());
                }
                c = client;
            }
        }
        return c;
    }

    public static ApiClient getClient() {
        return getApiClient();
    }

    public static ApiClient getDefault() {
        return getApiClient();
    }

    public static ApiClient getDefaultClient() {
        return getApiClient();
    }

    public static ApiClient getInstance() {
        return getApiClient();
    }

    public static ApiClient get() {
        return getApiClient();
    }

    public static ApiClient getContext() {
        return getApiClient();
    }

    public static ApiClient create() {
        return getApiClient();
    }
}
