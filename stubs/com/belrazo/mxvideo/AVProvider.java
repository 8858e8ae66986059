// Stand-in for the meeting SDK's native video engine (a device camera and GPU).
package com.belrazo.mxvideo;

import android.content.Context;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;

import com.belrazo.meetsdk.CameraInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the native video engine of the meeting SDK (camera capture, encoding, the
 * virtual-background segmentation network and the renderer), which needs a device camera and
 * GPU. This one keeps the video state the app drives: the cameras the device reports
 * (android.hardware.Camera), which one is in use, whether local video is being sent, and the
 * virtual background chosen. One instance per process, as the SDK has.
 */
public class AVProvider {
    /** The engine behind a session's video: this provider itself. */
    public AVProvider getAvProvider() {
        return this;
    }


    public enum VideoVBType {
        None,
        BigBlur,
        Image
    }

    public interface Listener {
        void onVideoStateChanged(boolean started, CameraInfo camera);
    }

    private static AVProvider instance;

    private final Context context;
    private Listener listener;
    private CameraInfo currentCamera;
    private boolean videoStarted;
    private String vvbSoPath;
    private VideoVBType backgroundType = VideoVBType.None;
    private Uri backgroundImage;

    private AVProvider(Context context, Listener listener) {
        this.context = context != null ? context.getApplicationContext() : null;
        this.listener = listener;
    }

    public static synchronized AVProvider getInstance(Context context, Listener listener) {
        if (instance == null) {
            instance = new AVProvider(context, listener);
        } else if (listener != null) {
            instance.listener = listener;
        }
        return instance;
    }

    /** Drops the process instance; the next getInstance starts from a stopped camera. */
    public static synchronized void releaseInstance() {
        if (instance != null) {
            instance.stopVideo();
            instance = null;
        }
    }

    /** The device's cameras, in the order android.hardware.Camera numbers them. */
    public List<CameraInfo> getCameras() {
        List<CameraInfo> cameras = new ArrayList<>();
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            cameras.add(new CameraInfo(String.valueOf(i),
                    info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? CameraInfo.Facing.Front : CameraInfo.Facing.Back));
        }
        return cameras;
    }

    /**
     * Starts sending local video from the camera facing the given way, or from the first camera
     * when none faces that way. Returns false when the device has no camera.
     */
    public boolean startVideo(CameraInfo.Facing facing) {
        List<CameraInfo> cameras = getCameras();
        if (cameras.isEmpty()) {
            return false;
        }
        CameraInfo chosen = cameras.get(0);
        for (CameraInfo c : cameras) {
            if (c.getFacing() == facing) {
                chosen = c;
                break;
            }
        }
        currentCamera = chosen;
        videoStarted = true;
        notifyListener();
        return true;
    }

    public void stopVideo() {
        if (videoStarted) {
            videoStarted = false;
            currentCamera = null;
            notifyListener();
        }
    }

    /** Switches to the camera facing the other way while video is on; false when there is none. */
    public boolean switchCamera() {
        if (!videoStarted || currentCamera == null) {
            return false;
        }
        CameraInfo.Facing other = currentCamera.getFacing() == CameraInfo.Facing.Front
                ? CameraInfo.Facing.Back : CameraInfo.Facing.Front;
        for (CameraInfo c : getCameras()) {
            if (c.getFacing() == other) {
                currentCamera = c;
                notifyListener();
                return true;
            }
        }
        return false;
    }

    public boolean isVideoStarted() {
        return videoStarted;
    }

    /** The camera in use, or null while local video is off. */
    public CameraInfo getCurrentCamera() {
        return currentCamera;
    }

    /** Segmentation runs on Android 8 and later, on a device that has a camera to segment. */
    public boolean canSupportVirtualBackground() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Camera.getNumberOfCameras() > 0;
    }

    public void setVVBSoPath(String path) {
        this.vvbSoPath = path;
    }

    /**
     * Chooses the background: none, blur, or the image at {@code uri}. An Image choice without an
     * image, or any choice before the segmentation library path is set, leaves the background
     * unchanged, as the engine cannot apply it.
     */
    public void setBackgroundBitmap(Uri uri, VideoVBType type) {
        if (type == null || vvbSoPath == null) {
            return;
        }
        if (type == VideoVBType.Image && uri == null) {
            return;
        }
        backgroundType = type;
        backgroundImage = type == VideoVBType.Image ? uri : null;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onVideoStateChanged(videoStarted, currentCamera);
        }
    }
}
