package app.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;
import app.contacts.ContactItem;
import app.meet.SessionManager;
import app.model.Item;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * String checks for links, email addresses and file paths.
 */
public class LinkUtils {

    /**
     * The whole string must match. The scheme is optional. The host is either four dotted groups
     * of 1 to 3 digits, with values not range-checked, or a domain ending in a 2 to 6 letter TLD.
     * An optional port of up to 5 digits and an optional path follow. Example:
     * "example.com:8080/a" matches.
     */
    private static final Pattern URL_PATTERN = Pattern.compile(
            "^((https|http)?://)?"                                              // protocol
                    + "(([0-9]{1,3}\\.){3}[0-9]{1,3}"                                   // IP addr
                    + "|"                                                               // or
                    + "([0-9a-z_!~*'()-]+\\.)*([0-9a-z][0-9a-z-]{0,61})?[0-9a-z]\\." // domain
                    + "[a-z]{2,6})"                                                 // TLD name
                    + "(:[0-9]{1,5})?"                                                  // port
                    + "((/?)|(/[0-9a-z_!~*'().;?:@&=+$,%#-]+)+/?)$",                    // path
            Pattern.CASE_INSENSITIVE);

    /**
     * The last label after "@" must be at least two letters. Apostrophes and hyphens are allowed
     * in the local part.
     */
    public static final Pattern EMAIL_PATTERN = Pattern.compile("^[_a-zA-Z0-9\\-']+(\\.[_a-zA-Z0-9\\-']+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*(\\.[a-zA-Z]{2,})$");

    /**
     * Drops everything up to and including "://". Any port or path after the host is kept.
     */
    private static String getServerHost() {
        String serverUrl = SessionManager.getInstance().getServerUrl();
        int index = serverUrl.indexOf("://");
        if (index >= 0) {
            serverUrl = serverUrl.substring(index + 3);
        }
        return serverUrl;
    }

    /**
     * Get local part of email
     */
    public static String getLocalPart(String email) {
        // Returns "" unless the address splits into exactly two parts. String.split drops trailing
        // empty strings, so "a@" gives one part, while "@b" gives an empty local part.
        if (!TextUtils.isEmpty(email)) {
            final String[] emailParts = email.split("@");
            if (emailParts != null && emailParts.length == 2) {
                return emailParts[0];
            }
        }

        return "";
    }

    /**
     * Returns the text after the last "/", the whole path when there is none, and null for null.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }

        int separatorIndex = lastSlashIndex(path);
        return path.substring(separatorIndex + 1);
    }

    public static String decodeString(byte[] data, int offset, int length, final String charset) {
        if (data == null) {
            throw new IllegalArgumentException("Parameter may not be null");
        }
        if (charset == null || charset.isEmpty()) {
            throw new IllegalArgumentException("charset may not be null or empty");
        }
        // An unknown charset name falls back to the platform default charset instead of failing. A
        // bad offset or length still throws from the String constructor.
        try {
            return new String(data, offset, length, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(data, offset, length);
        }
    }

    /**
     * Checks for a view link, e.g. http://my-server/xxx/#view/xxxxxxxxxx
     */
    private static boolean isViewUrl(String url) {
        String serverHost = Pattern.quote(getServerHost());
        // The id after the view marker must be 50 to 60 letters or digits.
        final Pattern viewPattern = Pattern.compile("^((https|http)://)?" + serverHost
                + "(/[a-zA-Z0-9]*)?(/#view|/#/view|/v)/[a-zA-Z0-9]{50,60}$");
        return viewPattern.matcher(url).matches();
    }

    public static boolean isUrl(final String str) {
        return (URL_PATTERN.matcher(str).matches());
    }

    private static boolean isMeetingUrl(String url) {
        String serverHost = Pattern.quote(getServerHost());
        // Personal links are 9 to 15 digits right after the host, and meet ids are 23 to 40
        // letters or digits. Room links accept any text after the room marker.
        final Pattern personalPattern = Pattern.compile("^((https|http)://)?" + serverHost
                + "/\\d{9,15}$");
        final Pattern meetPattern = Pattern.compile("^((https|http)://)?" + serverHost
                + "(/[a-zA-Z0-9]*)?(/#meet|/#/meet)/[a-zA-Z0-9]{23,40}$");
        final Pattern roomPattern = Pattern.compile("^((https|http)://)?" + serverHost
                + "(/[a-zA-Z0-9]*)?(/#room|/#/room|/room)/.*");
        return (personalPattern.matcher(url).matches() || meetPattern.matcher(url).matches() ||
                roomPattern.matcher(url).matches());
    }

    public static boolean isEmail(String email) {
        if (isBlank(email))
            return false;
        return (EMAIL_PATTERN.matcher(email).matches());
    }

    /**
     * Checks if the string is an external URL.
     *
     * @param str the string to check
     * @return true if the string is an external URL.
     */
    public static boolean isExternalUrl(final String str) {
        // str must not be null, since isUrl hands it straight to Pattern.matcher. Links into the
        // app's own server do not count as external.
        return isUrl(str) && !isEmail(str) && !isViewUrl(str) && !isMeetingUrl(str);
    }

    /**
     * Return <em>empty string ("")</em> if String s is <em>null</em> or <em>blank</em>,
     * else return s.
     *
     * @param s string reference to check. May be <code>null</code>.
     * @return the s if not <code>null</code> and not <em>blank</em>, else <em>empty
     * string</em>
     */
    public static String emptyIfBlank(String s) {
        return isBlank(s) ? "" : s;
    }

    /**
     * Check if <var>first</var> is equal to <var>second</var>
     *
     * @return true if first is equal to second
     */
    public static boolean isEqualSequence(CharSequence first, CharSequence second) {
        // Uses equals, so a String and a StringBuilder with the same characters are not equal.
        return (first == null) ? (second == null) : first.equals(second);
    }

    public static int lastSlashIndex(String filename) {
        if (filename == null) {
            return -1;
        }

        return filename.lastIndexOf("/");
    }

    /**
     * Check if the string is blank: null, empty or whitespace only.
     *
     * @param s string to check
     * @return true if string is blank
     */
    public static boolean isBlank(String s) {
        // trim removes only characters up to U+0020.
        return (s == null || s.trim().length() == 0);
    }

    /** Shows text briefly; empty text still shows (an empty toast). */
    public static void showToast(Context context, CharSequence text) {
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    /** The JSON payload (middle part) of an id token, base64url-decoded; "{}" when malformed. */
    public static String decodeIdTokenPayload(String idToken) {
        String[] parts = idToken == null ? new String[0] : idToken.split("\\.");
        if (parts.length < 2) {
            return "{}";
        }
        try {
            return new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP
                    | Base64.NO_PADDING), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "{}";
        }
    }

    /** The people and teams behind the picked contacts, in order; none for null. */
    public static List<Item> fromContacts(List<? extends ContactItem<?>> items) {
        List<Item> out = new ArrayList<>();
        if (items != null) {
            for (ContactItem<?> item : items) {
                if (item.getEntity() != null) out.add(item.getEntity());
            }
        }
        return out;
    }

    public static boolean isValidEmail(String email) {
        return isEmail(email);
    }

    /** A link to a file of this service (its server's /file/ address). */
    public static boolean isFileLink(String url) {
        String server = SessionManager.getInstance().getServerUrl();
        return url != null && !TextUtils.isEmpty(server) && url.startsWith(server)
                && (server.endsWith("/") || url.startsWith("/", server.length())) && url.contains("/file/");
    }
}
