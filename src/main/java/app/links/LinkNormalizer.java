package app.links;

import android.net.Uri;

import java.util.Locale;

/** Links in chat messages. */
public final class LinkNormalizer {
    private LinkNormalizer() {
    }

    /** A link in its usual form: scheme and host in lower case ("HTTPS://Example.COM/A" gives "https://example.com/A"). */
    public static String normalize(String url) {
        String link = url.trim();
        Uri uri = Uri.parse(link);
        if (uri.getScheme() == null || uri.getEncodedAuthority() == null) {
            return link;
        }
        return uri.buildUpon()
                .scheme(uri.getScheme().toLowerCase(Locale.ROOT))
                .encodedAuthority(uri.getEncodedAuthority().toLowerCase(Locale.ROOT))
                .build().toString();
    }
}
