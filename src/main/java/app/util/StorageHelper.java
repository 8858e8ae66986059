package app.util;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;

/** The removable storage (an SD card or USB drive) of the device, if one is mounted. */
public final class StorageHelper {
    private StorageHelper() {
    }

    private static StorageVolume removable(Context context) {
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (manager == null) return null;
        for (StorageVolume volume : manager.getStorageVolumes()) {
            if (volume.isRemovable() && volume.getUuid() != null) return volume;
        }
        return null;
    }

    public static String getRemovableStorageUuid(Context context) {
        StorageVolume volume = removable(context);
        return volume == null ? null : volume.getUuid();
    }

    /** Where the removable storage is mounted; null when there is none. */
    public static String getRemovableStoragePath(Context context) {
        StorageVolume volume = removable(context);
        if (volume == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        File dir = volume.getDirectory();
        return dir == null ? null : dir.getPath();
    }
}
