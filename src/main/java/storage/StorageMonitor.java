package storage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.View;

import java.io.File;

/**
 * Watches the free space where a page recording is written and tells its listener when the level
 * changes: 0 enough space, 1 low (under 500 MiB), 2 full (under 50 MiB). Subclasses do the
 * recording itself.
 */
public abstract class StorageMonitor {
    public static final int LEVEL_OK = 0;
    public static final int LEVEL_LOW = 1;
    public static final int LEVEL_FULL = 2;
    static final long LOW_BYTES = 500L * 1024 * 1024;
    static final long FULL_BYTES = 50L * 1024 * 1024;
    private static final long CHECK_INTERVAL_MS = 2000;

    public interface StorageListener {
        void onStorageLevelChanged(int level);
    }

    protected final Context context;
    protected StorageListener listener;
    protected View pager;
    protected View previewView;
    protected String videoFile;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int level = -1;
    private boolean monitoring;
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            refresh();
            if (monitoring) {
                handler.postDelayed(this, CHECK_INTERVAL_MS);
            }
        }
    };

    protected StorageMonitor(Context context) {
        this.context = context;
    }

    public void setListener(StorageListener listener) {
        this.listener = listener;
    }

    /** The view being recorded. */
    public void setPager(View pager) {
        this.pager = pager;
    }

    /** Where the recording is written; monitoring starts once it is known. */
    public void setVideoFile(String path) {
        this.videoFile = path;
        startMonitoring();
    }

    public void setCameraView(View cameraView) {
        setPreviewView(cameraView);
    }

    public void setPreviewView(View previewView) {
        this.previewView = previewView;
    }

    public boolean isReady() {
        return videoFile != null;
    }

    public void startMonitoring() {
        if (!monitoring) {
            monitoring = true;
            handler.post(check);
        }
    }

    public void stopMonitoring() {
        monitoring = false;
        handler.removeCallbacks(check);
    }

    public void stop() {
        stopMonitoring();
    }

    /** Free bytes on the volume of the recording (the app's files folder before it is known). */
    public long getFreeSpace() {
        File dir = videoFile != null ? new File(videoFile).getAbsoluteFile().getParentFile() : context.getFilesDir();
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            return 0;
        }
        return new StatFs(dir.getPath()).getAvailableBytes();
    }

    public static int levelFor(long freeBytes) {
        if (freeBytes < FULL_BYTES) {
            return LEVEL_FULL;
        }
        return freeBytes < LOW_BYTES ? LEVEL_LOW : LEVEL_OK;
    }

    /** Checks the space now; the listener hears only changes. */
    public void refresh() {
        int newLevel = levelFor(getFreeSpace());
        if (newLevel != level) {
            level = newLevel;
            if (listener != null) {
                listener.onStorageLevelChanged(newLevel);
            }
            if (newLevel == LEVEL_FULL) {
                stop();
            }
        }
    }
}
