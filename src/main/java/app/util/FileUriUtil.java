/*
 * Turns Android Uris into file-system paths and builds Uris and cache paths for files.
 * getPathFromUri looks at the Uri's authority and scheme first. For storage, Downloads and media
 * documents it rebuilds the path from the document id. For other content Uris it reads the "_data"
 * column through queryDataColumn. getCachedFilePath names a file in the app cache directory after
 * the Uri's file name and refuses names that canonicalize outside that directory. getFileUri and
 * getFileFromUri hand off to FileProvider and FileResource.
 */
package app.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import app.common.UriFileNames;

import app.flow2.FileResource;

import java.io.File;
import java.io.IOException;

public class FileUriUtil {

    /**
     * Reads the "_data" column from the first row of the query, or returns null when there are no
     * rows, no cursor, or the query fails. getColumnIndexOrThrow raises IllegalArgumentException
     * when the column is absent, and that is caught along with SecurityException. The finally
     * block closes the cursor on every path.
     */
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } catch (IllegalArgumentException | SecurityException ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Returns null whenever no branch can resolve a path, including unknown authorities and
     * schemes other than content or file.
     */
    public static String getPathFromUri(final Context context, final Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // Storage document ids have the form "<volume>:<relative path>". For example,
                // "primary:DCIM/a.jpg" gives the external storage directory + "/DCIM/a.jpg".
                final String[] split = docId.split(":");

                if (split.length > 1) {
                    final String type = split[0];

                    if ("primary".equalsIgnoreCase(type)) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }else if ("home".equalsIgnoreCase(type)) {
                        return Environment.getExternalStorageDirectory() + "/Documents/" + split[1];
                    }

                    // Any volume that is neither primary nor home is matched against the removable
                    // storage UUID. When the UUID is empty or different, the method falls through
                    // and returns null.
                    String uuid = StorageHelper.getRemovableStorageUuid(context);
                    if (!TextUtils.isEmpty(uuid)) {
                        // others, such as sdcard or usb otg mount point
                        if (uuid.equals(type)) {
                            return StorageHelper.getRemovableStoragePath(context) + "/" + split[1];
                        }
                    }
                }

            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                if(TextUtils.isEmpty(id))
                    return null;

                // A "raw:" id already holds an absolute path. For example, "raw:/storage/x.pdf"
                // becomes "/storage/x.pdf".
                if (id.startsWith("raw:")) {
                    return id.replace("raw:", "");
                }

                if (id.startsWith("msf")) {
                    return null;
                }
                // The numeric id is appended to each Downloads content Uri in turn, and the first
                // non-null "_data" wins. A non-numeric id throws NumberFormatException on every
                // prefix, so the loop ends and null is returned.
                final String[] contentUriPrefixesToTry = new String[]{"content://downloads/public_downloads", "content://downloads/my_downloads", "content://downloads/all_downloads"};
                for (String contentUriPrefix : contentUriPrefixesToTry) {
                    try {
                        Uri downLoadUri = ContentUris.withAppendedId(Uri.parse(contentUriPrefix), Long.parseLong(id));
                        String path = queryDataColumn(context, downLoadUri, null, null);
                        if (null != path)
                            return path;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } else if (isMediaDocument(uri)) {
                Uri contentUri = null;
                final String docId = DocumentsContract.getDocumentId(uri);
                // Media ids look like "image:42". The type picks the MediaStore table, and the
                // number is matched against _id, so "image:42" queries the images table for _id =
                // 42.
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                if (contentUri == null)
                    return null;
                return queryDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
        } else {
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                // For this authority the last path segment of the Uri is returned as the path.
                if (isGooglePhotosUri(uri)) {
                    return uri.getLastPathSegment();
                }
                return queryDataColumn(context, uri, null, null);
            }else if ("file".equalsIgnoreCase(uri.getScheme())) {
                // A file Uri already carries its path.
                return uri.getPath();
            }
        }
        return null;
    }

    /**
     * Returns a path in the cache directory named after the file the Uri points to,
     * or null if that name would lead outside the cache directory.
     *
     * @param context The context.
     * @param uri The Uri to query.
     **/
    public static String getCachedFilePath(Context context, Uri uri) {
        // The range check runs only when a file name was found.
        String fileName = UriFileNames.getFileName(context, uri);
        File cacheDir = context.getCacheDir();
        if (fileName != null && !isInsideDir(cacheDir, fileName)) {
            return null;
        }
        return cacheDir + "/" + fileName;
    }

    /**
     * Canonicalizes both paths, so ".." parts and symlinks are resolved. For example, the name
     * "../prefs.xml" resolves outside the directory and gives false. The added separator means a
     * sibling such as "cache2" does not pass as inside "cache", and neither does the directory
     * itself. An IOException also gives false, which makes getCachedFilePath return null.
     */
    private static boolean isInsideDir(File dir, String name) {
        try {
            String base = dir.getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static Uri getFileUri(Context mContext, File file) {
        // The authority is the package name plus ".mxfileprovider". getUriForFile needs it to
        // match a FileProvider declared for the app, and it throws IllegalArgumentException for a
        // file outside that provider's configured paths.
        String providerName = mContext.getPackageName()  + ".mxfileprovider";
        return FileProvider.getUriForFile(mContext, providerName, file);
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is GooglePhotos.
     */
    private static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }


    /**
     * Return a file bundled with the specified file Uri.
     *
     * @param context The context.
     * @param intentData The Uri contains the file path
     * @return file
     */
    public static FileResource getFileFromUri(Context context, Uri intentData) {
        return FileResource.fromUri(context, intentData);
    }

}
