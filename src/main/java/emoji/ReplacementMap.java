package emoji;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Text emoticons and the emoji they become in a sent comment. Keys are regular expressions (applied
 * with replaceAll, in order); each needs whitespace or the text's edge around it so URLs such as
 * "http://x" are left alone.
 */
public final class ReplacementMap {
    private static final String START = "(?<=^|\\s)";
    private static final String END = "(?=$|\\s)";
    private static final Map<String, String> REPLACEMENTS;

    static {
        Map<String, String> map = new LinkedHashMap<>();
        map.put(START + ":-?\\)" + END, "\uD83D\uDE42");
        map.put(START + ":-?\\(" + END, "\uD83D\uDE41");
        map.put(START + ":-?D" + END, "\uD83D\uDE03");
        map.put(START + ";-?\\)" + END, "\uD83D\uDE09");
        map.put(START + ":-?[pP]" + END, "\uD83D\uDE1B");
        map.put(START + ":-?[oO]" + END, "\uD83D\uDE2E");
        map.put(START + "<3" + END, "\u2764\uFE0F");
        REPLACEMENTS = Collections.unmodifiableMap(map);
    }

    private ReplacementMap() {
    }

    public static Map<String, String> getReplacements() {
        return REPLACEMENTS;
    }
}
