package util;

import android.content.Context;

import com.belrazo.binder.ui.task.ImageProcessor;

import java.util.Locale;

/** A shared location's display name: its coordinates, as the map file is named. */
public final class LocationUtil {
    private LocationUtil() {
    }

    public static String getLocationName(ImageProcessor.BitmapInfo location, Context context) {
        if (location == null) return null;
        if (!location.hasLocation) return location.getName();
        return String.format(Locale.US, "%.5f, %.5f", location.latitude, location.longitude);
    }
}
