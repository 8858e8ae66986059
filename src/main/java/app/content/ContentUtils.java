package app.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

/** What a content or file uri says about itself: its display name and its file extension. */
public final class ContentUtils {
    private ContentUtils() {
    }

    public static String getDisplayName(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    String name = c.getString(0);
                    if (!TextUtils.isEmpty(name)) {
                        return name;
                    }
                }
            } catch (RuntimeException ignored) {
                // fall back to the path's last segment
            }
        }
        return uri.getLastPathSegment();
    }

    /** The extension from the content type, else from the name; null when neither tells. */
    public static String getExtension(Context context, Uri uri) {
        String type = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ? context.getContentResolver().getType(uri) : null;
        String ext = type != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type) : null;
        if (TextUtils.isEmpty(ext)) {
            String name = getDisplayName(context, uri);
            int dot = name != null ? name.lastIndexOf('.') : -1;
            ext = dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1) : null;
        }
        return ext;
    }
}
