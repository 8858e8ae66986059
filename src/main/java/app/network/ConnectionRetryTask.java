package app.network;

import app.core.ClientFactory;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

/** Tries to reach the service up to maxTries times; reports each try and then whether it got through. */
public class ConnectionRetryTask {
    public interface Callback {
        void onTryDone();

        void onPostTry(boolean success);

        void onTryCancelled();
    }

    private final Callback callback;
    private final int maxTries;
    private volatile boolean cancelled;

    public ConnectionRetryTask(Callback callback, int maxTries) {
        this.callback = callback;
        this.maxTries = maxTries;
    }

    /** The two arguments are the host and port to reach; null means the service the client is set up with. */
    public void start(Object host, Object port) {
        for (int i = 0; i < maxTries; i++) {
            if (cancelled) {
                callback.onTryCancelled();
                return;
            }
            ApiResponse r = ClientFactory.getApiClient().send(new ApiRequest("PING"), null);
            callback.onTryDone();
            if (r != null) {
                callback.onPostTry(true);
                return;
            }
        }
        callback.onPostTry(false);
    }

    public void cancel() {
        cancelled = true;
    }
}
