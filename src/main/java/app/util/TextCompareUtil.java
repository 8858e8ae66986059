package app.util;

import android.text.TextUtils;

/** Compares message texts the way a person reads them: surrounding blanks don't count. */
public final class TextCompareUtil {
    private TextCompareUtil() {
    }

    /** True when both are empty, or equal once trimmed. */
    public static boolean isSame(String a, String b) {
        String x = a == null ? "" : a.trim();
        String y = b == null ? "" : b.trim();
        return TextUtils.equals(x, y);
    }
}
