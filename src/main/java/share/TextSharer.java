/*
 * Sends text out of the app, either through an ACTION_SEND chooser started from the application
 * context or as toasts.
 */
package share;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.util.Log;

import app.config.StringRes;

import app.core.AppContext;

import app.util.ToastUtils;

public class TextSharer {
    private static final String TAG = "h";

    /**
     * Null or empty text returns at once; otherwise the text itself and then a copied confirmation
     * are shown as toasts.
     */
    public static void copyToClipboard(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        ToastUtils.showToast(AppContext.getContext(), text);
        ActivityNavigator.showToast(AppContext.getContext(), StringRes.copied_to_clipboard);
    }

    public static void shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Needed because the activity is started from the application context rather than an
        // activity; a missing handler is logged, not thrown.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            AppContext.getContext().startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "cannot share this text");
        }
    }
}
