package app;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.io.File;

import app.core.AppContext;

/**
 * App-wide state the chat screens share: the app context, where voice recordings are kept, whether
 * one is being recorded now, and the count of open requests shown on the inbox.
 */
public final class AppGlobals {
    private static final AppGlobals INSTANCE = new AppGlobals();

    private volatile boolean recording;
    private final CountHolder countHolder = new CountHolder();

    private AppGlobals() {
    }

    public static AppGlobals getInstance() {
        return INSTANCE;
    }

    public static Context getContext() {
        return AppContext.getAppContext();
    }

    public static Context getAppContext() {
        return getContext();
    }

    /** The app's settings; their environment is the portal in use (getBaseUrl). */
    public AppContext getSettings() {
        return AppContext.getInstance();
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(getContext(), resId);
    }

    /** The folder voice recordings are written to, made on first use. */
    public static String getStoragePath() {
        File dir = new File(getContext().getFilesDir(), "recordings");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public CountHolder getCountHolder() {
        return countHolder;
    }

    public static final class CountHolder {
        private int count;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }
}
