/*
 * Converts a URL to an Android Uri via its string; null stays null.
 */
package app.util;

import android.net.Uri;

import java.net.URL;

public class UriUtils {

    public static Uri toUri(URL url) {
        if (url == null) return null;
        return Uri.parse(url.toString());
    }
}
