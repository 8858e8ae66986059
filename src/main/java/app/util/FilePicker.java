/*
 * Opens the system document picker for images or videos from a Fragment, and resolves a content
 * URI to a file path through the media DATA column. Each picker builds an ACTION_OPEN_DOCUMENT
 * intent for openable, local-only items of one MIME family, with optional multiple selection. It
 * starts the intent through the fragment, so the result comes back to that fragment under the
 * caller's request code. If no app can handle the intent, a short toast is shown instead.
 * pickImages and pickVideos only forward to the matching open method.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belrazo.util.Log;

import app.config.StringRes;

public class FilePicker {
    private static final String TAG = "q0";

    /**
     * gets file path from URI
     * @param context the context
     * @param uri the file URI
     * @return  the real file path if successfully get, else return null
     */
    public static String getFilePathFromUri(Context context, Uri uri) {

        if (uri == null) {
            return null;
        }

        // Only the DATA column is requested, so the column lookup below uses projection[0].
        String[] projection = { MediaStore.Images.Media.DATA };
        ContentResolver cr = context.getContentResolver();
        // The resolver can hand back no cursor for a URI it cannot query; that case is logged and
        // yields null below.
        Cursor cursor = cr.query(uri, projection, null, null, null);
        Log.d(TAG, "file path=" + uri.toString());
        if (cursor == null) {
            Log.e(TAG, "Cursor is null at file path " + uri);
            return null;
        }

        String filePath = null;
        try {
            // Only the first row is read; an empty cursor leaves filePath null.
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(projection[0]);
                // getColumnIndex returns -1 when the provider has no DATA column, so the path
                // stays null instead of getString failing.
                if (index >= 0) {
                    filePath = cursor.getString(index);
                }
            }
        } finally {
            // Closing in finally releases the cursor even when getString throws.
            cursor.close();
        }
        return filePath;
    }

    public static void openImagePicker(Fragment source, int requestCode, boolean multiSelect) {
        try {
            // launch file manager
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // EXTRA_LOCAL_ONLY asks the picker to offer only content already on the device.
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiSelect);
            // The chosen URIs come back in the fragment's onActivityResult under requestCode, or
            // as a list when multiSelect allowed several.
            source.startActivityForResult(intent, requestCode);
        } catch(ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            // Reached when no installed app handles ACTION_OPEN_DOCUMENT for this type; the user
            // sees a short message and nothing is launched.
            Toast.makeText(source.getContext(), StringRes.no_app_found,Toast.LENGTH_SHORT).show();
        }
    }

    public static void openVideoPicker(Fragment source, int requestCode, boolean multiSelect) {
        // A null fragment makes this call a no-op.
        if (source == null) {
            return;
        }

        try {
            // launch file manager
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("video/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiSelect);
            source.startActivityForResult(intent, requestCode);
        } catch(ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            Toast.makeText(source.getContext(), StringRes.no_app_found,Toast.LENGTH_SHORT).show();
        }
    }

    public static void saveBitmapToAlbum(Context context, Bitmap bitmap, String title) {
        throw new UnsupportedOperationException("<Save to Album> not supported!");
    }

    public static void saveFileToAlbum(Context context, String filePath) {
        throw new UnsupportedOperationException("<Save to Album> not supported!");
    }

    public static void pickImages(Fragment source, int requestCode, boolean multiSelect) {
        openImagePicker(source, requestCode, multiSelect);
    }

    public static void pickVideos(Fragment source, int requestCode, boolean multiSelect) {
        openVideoPicker(source, requestCode, multiSelect);
    }
}
