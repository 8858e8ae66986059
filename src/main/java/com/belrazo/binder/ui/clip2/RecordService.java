package com.belrazo.binder.ui.clip2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;

/**
 * Records the screen into a video file once the person has allowed screen capture
 * (startProjection with the capture result), between startRecord and stopRecord.
 */
public class RecordService extends Service {
    private static final String TAG = "RecordService";

    public class LocalBinder extends Binder {
        public RecordService getService() {
            return RecordService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private MediaProjection projection;
    private MediaRecorder recorder;
    private VirtualDisplay display;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void startProjection(Context context, int resultCode, Intent data) {
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (manager != null && data != null) {
            projection = manager.getMediaProjection(resultCode, data);
        }
    }

    public boolean isRecording() {
        return recorder != null;
    }

    public void startRecord(String path, int densityDpi) {
        if (projection == null || recorder != null) {
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        MediaRecorder mr = new MediaRecorder();
        mr.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mr.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mr.setVideoSize(metrics.widthPixels, metrics.heightPixels);
        mr.setVideoFrameRate(30);
        mr.setVideoEncodingBitRate(2 * 1024 * 1024);
        mr.setOutputFile(path);
        try {
            mr.prepare();
        } catch (IOException e) {
            Log.w(TAG, "startRecord: " + e.getMessage());
            mr.release();
            return;
        }
        display = projection.createVirtualDisplay(TAG, metrics.widthPixels, metrics.heightPixels, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mr.getSurface(), null, null);
        mr.start();
        recorder = mr;
    }

    public void stopRecord() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.w(TAG, "stopRecord: nothing recorded");
            }
            recorder.release();
            recorder = null;
        }
        if (display != null) {
            display.release();
            display = null;
        }
    }

    @Override
    public void onDestroy() {
        stopRecord();
        if (projection != null) {
            projection.stop();
            projection = null;
        }
        super.onDestroy();
    }
}
