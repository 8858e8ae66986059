package bo;

import java.util.Locale;

/** Text matching for searches. */
public final class SearchUtils {
    private SearchUtils() {
    }

    /** Whether text contains query, ignoring case; null text never matches, an empty query always does. */
    public static boolean containsIgnoreCase(String text, String query) {
        if (query == null || query.isEmpty()) {
            return true;
        }
        if (text == null) {
            return false;
        }
        return text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }
}
