package locale;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** The device language, and whether the service's texts exist in it. */
public final class LanguageUtils {
    private static final Set<String> SUPPORTED = new HashSet<>(Arrays.asList(
            "en", "de", "es", "fr", "it", "ja", "ko", "nl", "pt", "zh"));

    private LanguageUtils() {
    }

    /** The device language as an ISO 639 code ("en"). */
    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isSupported(String language) {
        return language != null && SUPPORTED.contains(language.toLowerCase(Locale.ROOT));
    }
}
