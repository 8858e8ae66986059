package com.belrazo.mxvideo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * STAND-IN for the screen-capture half of the video engine (MediaProjection into a virtual
 * display, encoded and sent to the meeting). This one renders the shared view into a bitmap each
 * time a frame is taken, and counts the frames sent while sharing is on.
 */
public class ScreenCapture {
    private static ScreenCapture instance;

    private View source;
    private boolean sharing;
    private int framesSent;
    private Bitmap lastFrame;

    public static synchronized ScreenCapture getInstance() {
        if (instance == null) {
            instance = new ScreenCapture();
        }
        return instance;
    }

    /** Starts sharing the given view (normally the activity's decor view). */
    public void start(View source) {
        this.source = source;
        this.sharing = source != null;
        this.framesSent = 0;
    }

    public void stop() {
        sharing = false;
        source = null;
    }

    public boolean isSharing() {
        return sharing;
    }

    /**
     * Renders the shared view into a new bitmap and counts it as sent. Returns null when nothing
     * is shared or the view has not been laid out yet.
     */
    public Bitmap captureFrame() {
        if (!sharing || source == null || source.getWidth() <= 0 || source.getHeight() <= 0) {
            return null;
        }
        lastFrame = capture(source);
        framesSent++;
        return lastFrame;
    }

    /** Renders any laid-out view into a bitmap of its size. */
    public static Bitmap capture(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public int getFramesSent() {
        return framesSent;
    }

    public Bitmap getLastFrame() {
        return lastFrame;
    }
}
