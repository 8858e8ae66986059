/*
 * Turns folders, pages, feed items and shared documents into relative download paths and hands
 * them to a caller's callback, which resolves and opens them. The open* entry points gather a page
 * list and an attachment. dispatch then picks one of four results: an attachment path, one page's
 * path, a comma-joined multi-page PDF path, or a dialog letting the user choose. Direct downloads
 * sanitize the name, take a MIME type from its extension and enqueue a request into the public
 * Downloads folder. The API variant instead registers a file the client has already fetched as a
 * completed download.
 */
package app.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.SparseIntArray;
import android.widget.ArrayAdapter;

import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.config.R_color;
import app.config.StringRes;
import app.core.AppContext;
import app.core.ClientFactory;
import app.filelist.FileManager;
import app.model.Attachment2;
import app.model.BinderFile;
import app.model.Document;
import app.model.Feed;
import app.model.Page;
import app.protocol.ApiRequest;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import model.BoardAttachment;

public class DownloadHelper {

    private static final String TAG = "h0";

    /**
     * Each link callback defaults to a loader method, and the loaders only log, so an implementer
     * overrides whichever pair it needs. onBinderLink passes its Attachment2 where a
     * BoardAttachment is taken.
     */
    public interface DownloadCallback {
        default void onBinderLink(String path, Attachment2 attachment2) { onAttachmentLoaded(path, attachment2); }

        default void onPagesLink(String path, List<Page> pages, boolean singleFile) { onPagesLoaded(path, pages, singleFile); }

        /** The names a details screen takes them under: the file's download path, or its pages'. */
        default void onAttachmentLoaded(String path, BoardAttachment attachment) {
            Log.w(TAG, "no handler for the file at {}", path);
        }

        default void onPagesLoaded(String path, List<Page> pages, boolean singleFile) {
            Log.w(TAG, "no handler for the pages at {}", path);
        }
    }

    /** Downloads the file at uri under fileName (download2). */
    public static void download(Context context, Uri uri, String fileName) {
        download2(context, uri, fileName);
    }

    public static void download2(Context context, Uri uri, String fileName) {
        if (uri == null) {
            Log.e(TAG, "download(), invalid path");
            ActivityNavigator.showAlert(context, context.getString(StringRes.download_failed_with_name, fileName));
            return;
        }

        // Missing external storage ends the call with only a log line, while a null uri also shows
        // an alert.
        if (!ActivityNavigator.isSdCardAvailable(context)) {
            Log.e(TAG, "download(), sd card is not exist");
            return;
        }

        // Sanitizing first keeps the destination name, the notification title and the MIME lookup
        // in agreement.
        String validFilename = sanitizeFileName(fileName);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);
        try {
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, validFilename);
            request.setTitle(validFilename);
            request.setDescription(AppContext.getString(StringRes.download_description));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

            // The lowercased name feeds only the MIME lookup; the saved file keeps the sanitized
            // name's case.
            String mineType = MimeUtil.getMimeType(validFilename.toLowerCase());
            Log.d(TAG, "download: mimeType={}", mineType);
            request.setMimeType(mineType);
            downloadManager.enqueue(request);
            ActivityNavigator.showToast(context, StringRes.download_started);
        } catch (IllegalArgumentException e) {
            ActivityNavigator.showToast(context, StringRes.download_failed);
            e.printStackTrace();
        }
    }

    public static void downloadUrl(Context context, String url, String fileName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            // If enqueue is refused with a SecurityException, the same request is retried once
            // with a plain visible notification. An IllegalArgumentException from either attempt
            // sends the user to this app's system settings page.
            try {
                dm.enqueue(request);
            } catch (SecurityException se) {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                dm.enqueue(request);
            }
        } catch (IllegalArgumentException e) {
            openAppSettings(context, AppContext.getPackageName());
        }
    }

    /**
     * The order of checks decides the result. preferBinderLink wins over pages, and a first page
     * of type 0 always gives a multi-page link with no choice. Otherwise the dialog appears only
     * when PageUtils allows a choice and the caller permits it; failing that, the attachment comes
     * first, then a single page, then multi-page. With no pages only an attachment link is
     * possible, and a null attachment means the callback is never called.
     */
    private static void dispatch(Context context, List<Page> pages, Attachment2 attachment2, FileManager fileManager, DownloadCallback callback, boolean preferBinderLink, boolean allowChoice) {
        if (preferBinderLink) {
            openBinderLink(attachment2, callback);
        } else if (pages != null && pages.size() > 0) {
            if (pages.get(0).getPageType() == 0) {
                openPagesLink(pages, callback);
                return;
            }
            boolean v = PageUtils.canChooseOriginal(fileManager, pages);
            if (v && allowChoice) {
                showOpenChoice(context, pages, attachment2, callback);
            } else if (attachment2 != null) {
                openBinderLink(attachment2, callback);
            } else {
                if (pages.size() == 1) {
                    openPageLink(pages.get(0), callback);
                } else {
                    openPagesLink(pages, callback);
                }
            }
        } else {
            openBinderLink(attachment2, callback);
        }
    }

    private static void showOpenChoice(Context context, List<Page> pages, Attachment2 attachment2,
                                       DownloadCallback callback) {
        // These keys map the tapped row back to an action; the switch expects adapter.getItemId to
        // return them.
        final int VALUE_OPEN_ORIGINAL = 101;
        final int VALUE_OPEN_CONVERTED = 102;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R_color.dialog_theme);
        SparseIntArray options = new SparseIntArray();
        options.put(VALUE_OPEN_ORIGINAL, StringRes.open_as_pdf);
        options.put(VALUE_OPEN_CONVERTED, StringRes.open_file);
        final ArrayAdapter<String> adapter = AndroidUtils.createOptionsAdapter(context, options);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch ((int) adapter.getItemId(which)) {
                    case VALUE_OPEN_ORIGINAL:
                        // The PDF option joins all pages into one download. The other option
                        // follows dispatch's order: attachment, then single page, then multi-page.
                        openPagesLink(pages, callback);
                        break;
                    case VALUE_OPEN_CONVERTED:
                        if (attachment2 != null) {
                            openBinderLink(attachment2, callback);
                        } else {
                            if (pages.size() == 1) {
                                openPageLink(pages.get(0), callback);
                            } else {
                                openPagesLink(pages, callback);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        builder.setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public static void openFolder(Context context, FileManager fileManager, BinderFile folder, DownloadCallback callback) {
        openFolderWithOptions(context, fileManager, folder, true, callback);
    }

    public static void openFile(Context context, FileManager fileManager, Page file, DownloadCallback callback) {
        openFileWithOptions(context, fileManager, file, true, callback);
    }

    public static void openFolderWithOptions(Context context, FileManager fileManager, BinderFile folder, boolean allowChoice, DownloadCallback callback) {
        if (folder == null) return;

        List<Page> pages = folder.getPages();
        Attachment2 attachment2 = folder.getAttachment();
        boolean preferBinderLink = false;
        // A Document with an original attachment is sent straight to that attachment instead of
        // its regular one or its pages.
        if (folder instanceof Document) {
            Document doc = (Document) folder;
            if (doc.hasOriginal() && doc.getOriginalAttachment() != null) {
                attachment2 = doc.getOriginalAttachment();
                preferBinderLink = true;
            }
            // A document never offers the open choice
            allowChoice = false;
        }

        dispatch(context, pages, attachment2, fileManager, callback, preferBinderLink, allowChoice);
    }

    public static void openFileWithOptions(Context context, FileManager fileManager, Page file, boolean allowChoice, DownloadCallback callback) {
        if (file == null) return;

        // A page is opened through its getFile() result, so it takes the same path as opening that
        // file directly, including the Document rules.
        openFolderWithOptions(context, fileManager, file.getFile(), allowChoice, callback);
    }

    public static void openSharedItem(Context context, FileManager fileManager, Document document, DownloadCallback callback) {
        if (document == null) return;

        List<Page> pages = document.getPages();
        Attachment2 attachment2 = document.getSourceAttachment();
        // With preferBinderLink set, dispatch never looks at the pages. The result is always the
        // source attachment's link, or no callback at all when that attachment is null.
        boolean preferBinderLink = true;
        boolean allowChoice = false;

        dispatch(context, pages, attachment2, fileManager, callback, preferBinderLink, allowChoice);
    }

    public static void openFromItem(Context context, FileManager fileManager, Feed feed, DownloadCallback callback ) {
        if (feed == null) return;

        List<Page> pages = feed.getPages();
        Attachment2 attachment2 = feed.getAttachment();
        // The attachment lookup falls back in three steps: the feed's own, then its fallback, then
        // its file's attachment. The pages still take part because choice is allowed.
        if (attachment2 == null) {
            attachment2 = feed.getFallbackAttachment();
        }
        if (attachment2 == null) {
            BinderFile file = feed.getFile();
            if ( file != null ) {
                attachment2 = file.getAttachment();
            }
        }

        boolean preferBinderLink = false;
        boolean allowChoice = true;

        dispatch(context, pages, attachment2, fileManager, callback, preferBinderLink, allowChoice);
    }

    private static void openBinderLink(Attachment2 attachment2, DownloadCallback callback) {
        if (attachment2 != null) {
            // For example, an attachment path of a/b gives /a/b?d= .
            String path = "/" + attachment2.getPath() + "?d=";
            if (callback != null) {
                callback.onBinderLink(path, attachment2);
            }
        }
    }

    private static void openPagesLink(List<Page> pages, DownloadCallback callback) {
        if (pages == null) {
            return;
        }

        StringBuilder buf = new StringBuilder();
        // Every id is followed by a comma and the last comma is then cut, so pages 11 and 12 give
        // /download?d=&type=pdf&pages=11,12. singleFile is false even when the list holds one
        // page.
        for (int i = 0; i < pages.size(); i++) {
            buf.append(pages.get(i).getPageId());
            buf.append(",");
        }
        String pagesId = buf.toString();
        String path = "/download?d=&type=pdf&pages=" + pagesId.substring(0, pagesId.length() - 1);
        if (callback != null) {
            callback.onPagesLink(path, pages, false);
        }
    }

    private static void openPageLink(Page file, DownloadCallback callback) {
        if (file == null) {
            return;
        }

        String path;
        // Page types 30, 70 and 20 take their alternate path, and all others their resource path.
        // Either way the result is /pageId/path?d=, and singleFile is true with the page wrapped
        // in a one-element list.
        if (file.getPageType() == 30
                || file.getPageType() == 70
                || file.getPageType() == 20) {
            path = "/" + file.getPageId() + "/" + file.getAlternatePath() + "?d=";
        } else {
            path = "/" + file.getPageId() + "/" + file.getResourcePath() + "?d=";
        }
        if (callback != null) {
            callback.onPagesLink(path, Arrays.asList(file), true);
        }
    }

    private static String sanitizeFileName(String fileName) {
        // Each slash, colon, double quote, percent, asterisk, question mark, angle bracket, pipe,
        // space and backslash, and each form feed, newline, carriage return or tab, becomes an
        // underscore.
        String pattern = "[/:\"%*?<>| \\\\\f\n\r\t]";
        String validFilename = fileName.replaceAll(pattern, "_");

        String filename;
        String ext;

        // Only the last dot survives as the extension separator. "my.report v2.pdf" becomes
        // "my_report_v2.pdf", and "a.b." loses its trailing dot to become "a_b". A name with no
        // dot or only a leading dot, such as ".env", is returned as it is.
        int dotPos = validFilename.lastIndexOf(".");
        if (dotPos <= 0) {
            return validFilename;
        } else if (dotPos == validFilename.length() - 1) {
            filename = validFilename.substring(0, dotPos);
            return filename.replace('.', '_');
        } else {
            filename = validFilename.substring(0, dotPos).replace('.', '_');
            ext = validFilename.substring(dotPos + 1);
            return filename + '.' + ext;
        }
    }

    private static boolean openAppSettings(Context context, String pkg) {
        try {
            // Any exception from building or starting the intent yields false. NEW_TASK lets the
            // screen start from a context that is not an activity.
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.parse("package:" + pkg));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Downloads a file's content (its revision names the copy) and hands it to the downloads. */
    public static void download(Context context, String fileId, String revisionId) {
        // The API is asked only for the resource's path property, and local_name is left out when
        // revisionId is null.
        ApiRequest req = new ApiRequest("DOWNLOAD_RESOURCE");
        req.setItemId(fileId);
        req.addParam("property", "path");
        if (revisionId != null) req.addParam("local_name", revisionId);
        ClientFactory.getApiClient().send(req, (response, requestId) -> {
            if (response != null && response.isSuccess()) {
                String path = response.getData().getString("path");
                File file = new File(path);
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                try {
                    // addCompletedDownload lists an existing local file in the system Downloads
                    // app without transferring anything. It uses the file's name and size and a
                    // MIME type from the lowercased name, marks it scannable and shows a
                    // notification.
                    dm.addCompletedDownload(file.getName(), AppContext.getString(StringRes.download_description), true,
                            MimeUtil.getMimeType(file.getName().toLowerCase()), file.getAbsolutePath(), file.length(),
                            true);
                } catch (IllegalArgumentException e) {
                    ActivityNavigator.showToast(context, StringRes.download_failed);
                    e.printStackTrace();
                }
            } else {
                // A failed or missing response reuses download2's null-uri branch, which logs and
                // shows the download-failed alert with fileId in place of a file name.
                download2(context, null, fileId);
            }
        });
    }
}
