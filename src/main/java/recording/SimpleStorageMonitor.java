package recording;

import android.content.Context;

import storage.StorageMonitor;

/**
 * Storage monitor for recordings made in the app's own process.
 */
public class SimpleStorageMonitor extends StorageMonitor {
    public SimpleStorageMonitor(Context context) {
        super(context);
    }
}
