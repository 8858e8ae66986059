package com.belrazo.binder.ui.clip2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.belrazo.android.cameraview.CameraView;
import com.belrazo.meetsdk.VideoCamera;

/**
 * Shows the camera preview in a small window floating over other screens while a page is
 * recorded. Tapping the window asks the listener to go back to the full-screen camera.
 */
public class FloatingWindowService extends Service {

    public interface Listener {
        void onStartFullScreenCamera(VideoCamera.Facing camera);

        void onSwitchCamera(VideoCamera.Facing camera);

        void onStartCamera(VideoCamera.Facing camera);

        void onCameraMinimized(View hostView, int cameraId);

        /** The frame of the recorded video with the org's watermark on it. */
        Bitmap onCreateVideoWatermark(Bitmap frame);

        void onRecordStopped(String recordPath, long recordLength);
    }

    public class LocalBinder extends Binder {
        public FloatingWindowService getService() {
            return FloatingWindowService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private Listener callback;
    private CameraView cameraView;
    private WindowManager windowManager;
    private int cameraId = -1;

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            cameraId = intent.getIntExtra("camera_id", cameraId);
        }
        showWindow();
        return binder;
    }

    public void setCallback(Listener callback) {
        this.callback = callback;
    }

    public CameraView getCameraView() {
        return cameraView;
    }

    public void switchCamera(int cameraId) {
        this.cameraId = cameraId;
        if (cameraView != null) {
            cameraView.setFacing(VideoCamera.Facing.fromCameraId(cameraId) == VideoCamera.Facing.FRONT
                    ? CameraView.FACING_FRONT : CameraView.FACING_BACK);
        }
    }

    private void showWindow() {
        if (cameraView != null) {
            return;
        }
        cameraView = new CameraView(this);
        switchCamera(cameraId);
        cameraView.setOnClickListener(v -> {
            if (callback != null) {
                callback.onStartFullScreenCamera(VideoCamera.Facing.fromCameraId(cameraId));
            }
        });
        int size = (int) (120 * getResources().getDisplayMetrics().density);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(cameraView, params);
        cameraView.start();
    }

    /** Closes the floating window and its camera. */
    public void release() {
        if (cameraView != null) {
            cameraView.stop();
            if (windowManager != null) {
                windowManager.removeView(cameraView);
            }
            cameraView = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
