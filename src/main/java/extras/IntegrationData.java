package extras;

import org.json.JSONObject;

import app.model.Transaction;

/**
 * The integration app data of an integration action: the app (service) it runs in, and the commit
 * still pending after a failure (its app and token).
 */
public final class IntegrationData {
    private IntegrationData() {
    }

    /** The app the action's buttons are committed to. */
    public static String getServiceName(Transaction transaction) {
        JSONObject config = transaction.getIntegrationConfig();
        String name = config == null ? "" : config.optString("service_name");
        return name.isEmpty() ? transaction.getProviderId() : name;
    }

    private static JSONObject pending(Transaction transaction) {
        JSONObject config = transaction.getIntegrationConfig();
        return config == null ? null : config.optJSONObject("pending_commit");
    }

    public static String getPendingServiceName(Transaction transaction) {
        JSONObject pending = pending(transaction);
        return pending == null ? null : pending.optString("service_name", getServiceName(transaction));
    }

    public static String getPendingToken(Transaction transaction) {
        JSONObject pending = pending(transaction);
        return pending == null ? null : pending.optString("token");
    }
}
