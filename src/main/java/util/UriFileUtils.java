package util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import data.LocalFileInfo;

/** File info of a content uri, read from its resolver's display name and size. */
public final class UriFileUtils {

    private UriFileUtils() {
    }

    public static LocalFileInfo getFileInfo(Context context, Uri uri) {
        LocalFileInfo info = new LocalFileInfo();
        info.setUri(uri);
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int name = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int size = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (name >= 0) info.setName(cursor.getString(name));
                if (size >= 0) info.setSize(cursor.getLong(size));
            }
        } catch (RuntimeException e) {
            return null;
        }
        if (info.getName() == null) {
            info.setName(uri.getLastPathSegment());
        }
        return info;
    }
}
