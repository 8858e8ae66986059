package app.links;

import android.net.Uri;

/** Keeps the link (an invitation or meeting URL) the app was opened with until it is handled. */
public final class PhoneNumberChecker {
    private static Uri link;

    private PhoneNumberChecker() {
    }

    /** Keeps the link; null forgets it (after sign-out). */
    public static synchronized void update(Uri newLink) {
        link = newLink;
    }

    public static synchronized Uri getLink() {
        return link;
    }
}
