package recordingservice;

import android.content.Context;

import com.belrazo.binder.ui.clip2.RecordService;

import storage.StorageMonitor;

/**
 * Storage monitor for recordings made by the screen-record service; stopping it stops the
 * service's recording.
 */
public class ServiceStorageMonitor extends StorageMonitor {
    private final int densityDpi;
    private RecordService recordService;

    public ServiceStorageMonitor(Context context, int densityDpi) {
        super(context);
        this.densityDpi = densityDpi;
    }

    public void setRecordService(RecordService recordService) {
        this.recordService = recordService;
    }

    @Override
    public void setVideoFile(String path) {
        super.setVideoFile(path);
        if (recordService != null && path != null) {
            recordService.startRecord(path, densityDpi);
        }
    }

    @Override
    public void stop() {
        super.stop();
        if (recordService != null) {
            recordService.stopRecord();
        }
    }
}
