package share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.belrazo.binder.ui.util.ActivityNavigator;

import app.config.StringRes;
import app.filelist.FileManager;
import app.model.Page;
import app.util.ImageRecycler;
import app.util.ItemUtils;
import app.util.PageUtils;

/**
 * Exports one page of PageExporter as an image: renders it, with its annotations unless
 * downloadOnly (the original), and hands the image to the share sheet. The single parameter is
 * downloadOnly.
 */
public class PageImageExportTask extends AsyncTask<Boolean, Void, Bitmap> {
    private final Activity activity;
    private final FileManager fileManager;
    private final Page page;
    private final ExportListener listener;
    private ProgressDialog progressDialog;

    public PageImageExportTask(Activity activity, FileManager fileManager, Page page, ExportListener listener) {
        this.activity = activity;
        this.fileManager = fileManager;
        this.page = page;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.refresh(false);
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(activity.getString(StringRes.export));
        progressDialog.show();
    }

    @Override
    protected Bitmap doInBackground(Boolean... params) {
        boolean downloadOnly = params != null && params.length > 0 && params[0];
        return PageUtils.renderPageBitmap(fileManager, page, !downloadOnly);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        boolean shared = false;
        if (bitmap != null) {
            shared = ExportedFiles.share(activity, bitmap, String.format("IMG_%s_%s", ItemUtils.getDisplayText(page), System.currentTimeMillis()));
            ImageRecycler.recycleBitmap(bitmap);
        }
        if (!shared) {
            ActivityNavigator.showToast(activity, StringRes.export_failed);
        }
        if (listener != null) {
            listener.refresh(true);
        }
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
