package app.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/** Puts plain text on the system clipboard. */
public final class ClipboardUtil {
    private ClipboardUtil() {
    }

    /** Returns false when there is no context or no clipboard service. */
    public static boolean copy(Context context, CharSequence text) {
        if (context == null) {
            return false;
        }
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager == null) {
            return false;
        }
        manager.setPrimaryClip(ClipData.newPlainText(null, text == null ? "" : text));
        return true;
    }
}
