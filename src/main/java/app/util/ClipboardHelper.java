package app.util;

import android.content.Context;

/** Copies text for the user to paste elsewhere. */
public final class ClipboardHelper {
    private ClipboardHelper() {
    }

    public static boolean copyText(Context context, String text) {
        return ClipboardUtil.copy(context, text);
    }
}
