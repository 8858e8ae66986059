package app.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/** Lookups of what a screen shows. */
public final class ViewUtils {
    private ViewUtils() {
    }

    /** The fragment shown in the container, null when none (or no manager). */
    public static Fragment findFragmentById(FragmentManager fm, int containerId) {
        return fm == null ? null : fm.findFragmentById(containerId);
    }
}
