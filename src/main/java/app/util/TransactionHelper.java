package app.util;

import analytics.AnalyticsTracker;
import app.model.BinderFile;

/** Records what the user does with the content of a conversation in the app's event log. */
public final class TransactionHelper {
    private TransactionHelper() {
    }

    /** A file of the conversation is being exported or shared. */
    public static void trackFile(BinderFile file) {
        if (file == null) {
            return;
        }
        AnalyticsTracker.getInstance().trackEvent("file", "export " + file.getBinderId() + "/" + file.getItemId());
    }
}
