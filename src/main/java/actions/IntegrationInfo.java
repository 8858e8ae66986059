package actions;

import org.json.JSONObject;

import app.model.Transaction;

/** Who connected an integration action's app, and with which account (its integration settings). */
public final class IntegrationInfo {
    private IntegrationInfo() {
    }

    private static String read(Transaction transaction, String key) {
        JSONObject config = transaction == null ? null : transaction.getIntegrationConfig();
        return config == null ? "" : config.optString(key);
    }

    /** The app account the action runs with (an email or account name). */
    public static String getAccount(Transaction transaction) {
        return read(transaction, "account");
    }

    /** The user who connected the app. */
    public static String getOwnerId(Transaction transaction) {
        return read(transaction, "owner_id");
    }

    public static String getOwnerName(Transaction transaction) {
        return read(transaction, "owner_name");
    }
}
