package util;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

/** Hears the system's auto-rotate setting change while registered. */
public abstract class RotationObserver extends ContentObserver {
    public RotationObserver(Handler handler) {
        super(handler);
    }

    public abstract void onRotationChanged();

    @Override
    public void onChange(boolean selfChange) {
        onRotationChanged();
    }

    public void register(ContentResolver resolver) {
        resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this);
    }

    public void unregister(ContentResolver resolver) {
        resolver.unregisterContentObserver(this);
    }
}
