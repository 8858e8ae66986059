/*
 * Shows a toast through LinkUtils, and does nothing when the text is null.
 */
package app.util;

import android.content.Context;

import app.util.LinkUtils;

public class ToastUtils {
    public static void showToast(Context context, CharSequence text){
        if (text == null) {
            return;
        }

        LinkUtils.showToast(context, text);
    }
}
