/*
 * Records voice messages into .m4a files through a single shared instance. prepareOutputFile must
 * come first and picks a new file under the app storage path. start then builds a MediaRecorder,
 * takes audio focus, records to that path and sets the global recording flag. stop releases the
 * recorder, clears the flag, can delete the file and gives up focus. The recorder field is null
 * whenever no recording is running.
 */
package com.belrazo.binder.ui.chat;

import android.media.AudioManager;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

import app.AppGlobals;

import audio.AudioFocusHelper;

public class AudioRecorder {

    private MediaRecorder recorder;

    /**
     * Filled with the app storage path on the first call to prepareOutputFile.
     */
    private String outputDir;

    /**
     * Set by prepareOutputFile and used by start as the output target.
     */
    private String filePath;

    private AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int i) {
            Log.d(AudioRecorder.TAG, "onAudioFocusChange(), focusChange:{}", Integer.valueOf(i));
        }
    };

    private AudioFocusHelper focusHelper = new AudioFocusHelper(AppGlobals.getContext(), false, AndroidUtils.getAudioMode(AppGlobals.getContext()));
    private static final String TAG = "b";
    private static volatile AudioRecorder instance = null;

    private AudioRecorder() {
    }

    /**
     * Creates the instance on first use and returns the same one after that.
     */
    public static AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void prepareOutputFile() {
        String str = this.outputDir;
        if (str == null || TextUtils.isEmpty(str)) {
            this.outputDir = AppGlobals.getStoragePath();
        }
        // The file name uses the current time in milliseconds, so two calls within the same
        // millisecond share one file.
        File file = new File(this.outputDir, "chat/voice" + System.currentTimeMillis() + ".m4a");
        if (!file.exists()) {
            // Creates the parent directories and an empty file; a failure is only printed, and
            // filePath is still set.
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.filePath = file.getAbsolutePath();
    }

    public boolean start() {
        this.recorder = new MediaRecorder();
        this.recorder.setAudioSource(1);
        this.recorder.setOutputFormat(2);
        this.recorder.setAudioEncoder(3);
        // Focus is requested before prepare; if it is refused, the new recorder is released and
        // start returns false.
        if (!this.focusHelper.requestAudioFocus(this.focusChangeListener)) {
            Log.w(TAG, "request audio focus failed.");
            this.recorder.release();
            this.recorder = null;
            return false;
        }
        Log.d(TAG, "request audio focus successful.");
        // From here the recorder is released only when one of the caught exceptions occurred
        boolean failed = false;
        try {
            this.recorder.setOutputFile(this.filePath);
            this.recorder.prepare();
            this.recorder.start();
            AppGlobals.getInstance().setRecording(true);
        } catch (IllegalStateException e) {
            failed = true;
            Log.e(TAG, "start recording error", e);
        } catch (IOException e) {
            failed = true;
            Log.e(TAG, "start recording error", e);
        } catch (RuntimeException e) {
            failed = true;
            Log.e(TAG, "start recording error", e);
        } finally {
            // Cleans up only on failure and also gives back the audio focus taken above.
            if (failed) {
                this.recorder.release();
                this.recorder = null;
                this.focusHelper.abandonAudioFocus(this.focusChangeListener);
            }
        }
        return !failed;
    }

    /**
     * Does nothing while no recording is running. A true argument deletes the recorded file, so
     * the recording is dropped.
     */
    public void stop(boolean z) {
        if (this.recorder == null) {
            return;
        }
        try {
            // MediaRecorder.stop can throw; the error is logged and the release below still runs.
            this.recorder.stop();
        } catch (Throwable th) {
            try {
                Log.e(TAG, "AudioRecorder", "stop()", th);
            } catch (Throwable th2) {
                // Reached only when the logging call itself throws; the recorder is still released
                // before rethrowing.
                this.recorder.release();
                this.recorder = null;
                AppGlobals.getInstance().setRecording(false);
                throw th2;
            }
        }
        this.recorder.release();
        this.recorder = null;
        AppGlobals.getInstance().setRecording(false);
        if (z && !TextUtils.isEmpty(this.filePath)) {
            File file = new File(this.filePath);
            if (file.exists()) {
                file.delete();
            }
        }
        this.focusHelper.abandonAudioFocus(this.focusChangeListener);
    }
}
