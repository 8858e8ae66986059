/*
 * Saves a list of pages to the device album in the background while a horizontal progress dialog
 * counts them. onPreExecute, on the UI thread, sizes the dialog from countProcessable and
 * registers download callbacks; doInBackground saves each page whose file is already local, queues
 * the rest in pendingItems, then polls every 500 ms until the callbacks have removed them all.
 * processed is the counter sent through publishProgress by both the worker loop and the callbacks,
 * and onPostExecute dismisses the dialog and shows the saved toast.
 */
package share;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.util.Log;

import app.config.StringRes;

import app.core.AppContext;

import app.filelist.FileManager;

import app.model.Item;
import app.model.Page;

import app.util.FilePicker;
import app.util.ImageRecycler;
import app.util.ItemUtils;
import app.util.PageUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class SaveImagesTask extends AsyncTask<Boolean, Integer, Void> {
    private static final String TAG = SaveImagesTask.class.getSimpleName();
    private final Context context;
    private final List<Page> pages;
    /**
     * Pages still waiting for a download; Vector's synchronized methods cover adds from the worker
     * and removals from the callbacks, and doInBackground keeps waiting while it is non-empty.
     */
    private final Vector<Page> pendingItems = new Vector<>();
    /**
     * Dialog maximum set in onPreExecute; 0 means no dialog is shown and no callbacks are
     * registered.
     */
    private int total;
    private int processed = 0;
    private ProgressDialog progressDialog;

    private FileManager fileManager;

    public SaveImagesTask(Context context, FileManager fileManager, List<Page> items) {
        this.context = context;
        this.fileManager = fileManager;
        this.pages = items;
    }

    /**
     * Attaches a download callback to each non-null page: background download for types 0, 10 and
     * 50, vector download for 20, 30 and 70, none for other types. They are registered before
     * doInBackground queues anything, so progress for a page not yet queued is dropped by the
     * isPending test.
     */
    private void registerCallbacks() {

        for (final Page page : pages) {
            if (page == null) {
                continue;
            }

            int type = page.getPageType();
            switch (type) {
                case 0:
                case 10:
                case 50: {
                    page.uploadBackground(new Item.DownloadCallback() {
                        @Override
                        public void onError(String objectId, int code, String message) {

                        }

                        @Override
                        public void onProgress(String objectId, long current, long sizeTotal) {
                            if (isPending(page)) {
                                onItemProgress(page, current, sizeTotal);
                            }
                        }

                        @Override
                        public void onCompleted(String objectId, String vectorPath) {
                            onItemDone(page);
                        }
                    });
                    break;
                }
                case 20:
                case 30:
                case 70: {
                    page.uploadVector(new Item.DownloadCallback() {
                        @Override
                        public void onError(String objectId, int code, String message) {

                        }

                        @Override
                        public void onProgress(String objectId, long current, long sizeTotal) {
                            if (isPending(page)) {
                                onItemProgress(page, current, sizeTotal);
                            }
                        }

                        @Override
                        public void onCompleted(String objectId, String vectorPath) {
                            onItemDone(page);
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * Counts pages of types 0, 10, 30, 50 and 70 to give the dialog's maximum; a null list gives
     * 0.
     */
    private int countProcessable() {
        int rc = 0;
        if (pages != null) {
            for (Page page : pages) {
                int type = page.getPageType();
                switch (type) {
                    case 0:
                    case 10:
                    case 30:
                    case 50:
                    case 70: {
                        rc++;
                        break;
                    }
                }
            }
        }

        return rc;
    }

    private boolean isPending(Page page) {
        if (pendingItems != null && !pendingItems.isEmpty()) {
            for (Page item : pendingItems) {
                if (item != null && item.equals(page)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Advances the counter and removes the page so the wait loop can end; onItemFailed does the
     * same, so a failed page still counts toward the bar.
     */
    private void onItemDone(Page page) {
        publishProgress(++processed);
        removePending(page);
    }

    private void onItemFailed(Page page) {
        publishProgress(++processed);
        removePending(page);
    }

    /**
     * Turns byte progress into done or failed: a zero total is ignored, current equal to total
     * (1024 of 1024) marks the page done, and -1 in either value marks it failed.
     */
    private void onItemProgress(Page page, long current, long sizeTotal) {
        if (sizeTotal == 0) {
            return;
        }

        if (current == sizeTotal) {
            onItemDone(page);
        }

        if (current == -1 || sizeTotal == -1) {
            onItemFailed(page);
        }
    }

    /**
     * Saves pages whose data is local and queues the rest: type 0 is rendered at once, 10 and 50
     * once a background path exists, 30, 40 and 70 are copied from their vector path; other types
     * are skipped.
     */
    private void processPages(boolean downloadOnly) {
        if (pages == null || pages.isEmpty()) {
            Log.e(TAG, "process(), no pages");
            return;
        }

        for (Page page : pages) {
            int type = page.getPageType();
            switch (type) {
                case 0: {
                    saveImage(page, downloadOnly);
                    publishProgress(++processed);
                    break;
                }
                case 10:
                case 50: {
                    if (!TextUtils.isEmpty(page.getBackgroundPath())) {
                        saveImage(page, downloadOnly);
                        publishProgress(++processed);
                    } else {
                        Log.i(TAG, "process(), type = " + type
                                + ", downloading...");
                        pendingItems.add(page);
                    }
                    break;
                }
                case 30:
                case 40:
                case 70: {
                    String vectorPath = page.getVectorPath();
                    if (!TextUtils.isEmpty(vectorPath)) {
                        FilePicker.saveFileToAlbum(AppContext.getContext(), vectorPath);
                        publishProgress(++processed);
                    } else {
                        Log.i(TAG, "process(), type = " + type
                                + ", downloading...");
                        pendingItems.add(page);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    private void removePending(Page page) {
        if (pendingItems != null) {
            Iterator<Page> it = pendingItems.iterator();
            while (it.hasNext()) {
                Page item = it.next();
                if (item != null && item.equals(page)) {
                    it.remove();
                    break;
                }
            }
        }
    }

    private boolean saveImage(Page page, boolean downloadOnly) {
        // Example: display text Page 1 at 12345 ms gives IMG_Page 1_12345; the timestamp keeps
        // repeated saves of one page from sharing a name unless they fall in the same millisecond.
        String name = String.format("IMG_%s_%s", ItemUtils.getDisplayText(page), System.currentTimeMillis());

        // A null bitmap returns false and writes nothing.
        Bitmap bitmap = PageUtils.renderPageBitmap(fileManager, page, downloadOnly);
        if (bitmap == null) {
            return false;
        } else {
            writeBitmap(bitmap, name);
            return true;
        }
    }

    private void writeBitmap(Bitmap bitmap, String name) {
        if (bitmap != null) {
            // Skips recycled bitmaps and empty names; the bitmap is recycled right after saving,
            // so it must not be used afterwards.
            if (!bitmap.isRecycled() && !TextUtils.isEmpty(name)) {

                FilePicker.saveBitmapToAlbum(AppContext.getContext(), bitmap, name);

                ImageRecycler.recycleBitmap(bitmap);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        Log.i(TAG, "onPreExecute()");
        total = countProcessable();
        Log.d(TAG, "onPreExecute(), total processing: " + total);

        // With nothing countable no dialog or callbacks are set up, but doInBackground still runs.
        if (total > 0) {
            showProgressDialog(total);
            registerCallbacks();
        }
    }

    private void showProgressDialog(int total) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(AppContext.getString(StringRes.process_images));
        progressDialog.setMax(total);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(Boolean... params) {
        // Without the downloadOnly argument nothing is processed, though onPostExecute still shows
        // the saved toast.
        if (params == null || params.length == 0) {
            return null;
        }

        boolean downloadOnly = params[0];
        processPages(downloadOnly);

        try {
            // Polls until every queued page has been removed by a callback; cancel(true)
            // interrupts the sleep, which ends the wait.
            while (!pendingItems.isEmpty()) {
                Thread.sleep(500);
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        Log.d(TAG, "doInBackground(), exit");
        // Fills the bar to its maximum whatever value the counter reached.
        publishProgress(total);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        Log.i(TAG, "onPostExecute()");
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        ActivityNavigator.showToast(context, StringRes.saved_in_device);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Ignores updates that carry no value.
        if (progress == null || progress.length <= 0) {
            return;
        }

        int current = progress[0];
        if (progressDialog != null) {
            progressDialog.setProgress(current);
        }
    }
}
