package download;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.belrazo.util.Log;

import java.io.IOException;

/**
 * The shared player of downloaded voice messages: plays one local audio file at a time and reports
 * its progress (total and current position in ms) to the one listener bound to it.
 */
public class Downloader {
    private static final String TAG = "Downloader";
    private static final long PROGRESS_INTERVAL_MS = 200L;
    private static Downloader instance;

    public interface Listener {
        void onProgress(float total, float current);

        void onComplete();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Listener listener;
    private boolean active;

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (player != null && active) {
                try {
                    if (listener != null) {
                        listener.onProgress(player.getDuration(), player.getCurrentPosition());
                    }
                } catch (IllegalStateException e) {
                    Log.w(TAG, "progress: player not ready");
                }
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    private Downloader() {
    }

    public static synchronized Downloader getInstance(Context context) {
        if (instance == null) {
            instance = new Downloader();
        }
        return instance;
    }

    private boolean playbackActive;

    /** Set by the voice message rows: whether one of them shows its clip playing. */
    public void setPlaybackActive(boolean playbackActive) {
        this.playbackActive = playbackActive;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Whether a file is playing or paused. */
    public boolean isActive() {
        return active;
    }

    /** Plays the local file at path, stopping whatever played before. */
    public void start(String path) {
        stop();
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(path);
            mp.setOnCompletionListener(p -> finish());
            mp.prepare();
            mp.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "start: cannot play {}: {}", path, e.getMessage());
            mp.release();
            if (listener != null) {
                listener.onComplete();
            }
            return;
        }
        player = mp;
        active = true;
        handler.post(progressTick);
    }

    public void pause() {
        if (player != null && active) {
            try {
                player.pause();
            } catch (IllegalStateException e) {
                Log.w(TAG, "pause: player not ready");
            }
        }
    }

    /** Stops and releases the player; the bound listener hears nothing more. */
    public void stop() {
        handler.removeCallbacks(progressTick);
        active = false;
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "stop: player not started");
            }
            player.release();
            player = null;
        }
    }

    private void finish() {
        Listener l = listener;
        stop();
        if (l != null) {
            l.onComplete();
        }
    }
}
