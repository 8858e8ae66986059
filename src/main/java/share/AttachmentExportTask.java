package share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.util.Log;

import app.config.StringRes;
import app.model.Attachment2;
import app.model.BinderEntity;

/**
 * Exports one attachment (a file's original or a converted PDF) of PageExporter: fetches its
 * content to the device, the plain content with downloadOnly, else the content with the
 * annotations burnt in, and hands the local copy to the share sheet under the file name.
 */
public class AttachmentExportTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = "AttachmentExportTask";
    private static final long WAIT_MS = 200;

    private final Activity activity;
    private final Attachment2 attachment;
    private final boolean downloadOnly;
    private final ExportListener listener;
    private String fileName;
    private ProgressDialog progressDialog;
    // set by the fetch callback: the local path, or failed
    private volatile String localPath;
    private volatile boolean failed;

    public AttachmentExportTask(Activity activity, Attachment2 attachment, boolean downloadOnly,
            ExportListener listener) {
        this.activity = activity;
        this.attachment = attachment;
        this.downloadOnly = downloadOnly;
        this.listener = listener;
    }

    /** The name the shared copy carries; the attachment's own name when not set. */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    String getFileName() {
        return TextUtils.isEmpty(fileName) ? attachment.getName() : fileName;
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
        BinderEntity.DownloadCallback callback = new BinderEntity.DownloadCallback() {
            @Override
            public void onCompleted(String id, String path) {
                localPath = path;
            }

            @Override
            public void onError(String id, int code, String message) {
                Log.w(TAG, "export failed: " + code + " " + message);
                failed = true;
            }
        };
        if (downloadOnly) {
            attachment.uploadContent(callback);
        } else {
            attachment.uploadResourceWithAnnotation(callback);
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // cancel(true) interrupts the wait
            while (localPath == null && !failed && !isCancelled()) {
                Thread.sleep(WAIT_MS);
            }
        } catch (InterruptedException ex) {
            return null;
        }
        return localPath;
    }

    @Override
    protected void onPostExecute(String path) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (TextUtils.isEmpty(path) || !ExportedFiles.share(activity, path, getFileName())) {
            ActivityNavigator.showToast(activity, StringRes.export_failed);
        }
        if (listener != null) {
            listener.refresh(true);
        }
    }

    @Override
    protected void onCancelled(String path) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (listener != null) {
            listener.refresh(true);
        }
    }
}
