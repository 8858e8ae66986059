package text;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Typographic characters that keyboards insert, mapped (as regular expressions) to the plain
 * characters messages are sent with: curly quotes to straight ones, the ellipsis to three dots.
 */
public final class TextReplacements {

    private static final Map<String, String> REPLACEMENTS;

    static {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("[\u2018\u2019\u201A\u201B]", "'");
        m.put("[\u201C\u201D\u201E\u201F]", "\"");
        m.put("\u2026", "...");
        REPLACEMENTS = Collections.unmodifiableMap(m);
    }

    private TextReplacements() {
    }

    public static Map<String, String> getReplacements() {
        return REPLACEMENTS;
    }
}
