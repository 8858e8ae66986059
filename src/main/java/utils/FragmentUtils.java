package utils;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Fragment transactions by container id. Each runs at once when the manager's state allows and
 * is skipped (returning false) when the manager is missing or its state already saved.
 */
public final class FragmentUtils {

    private FragmentUtils() {
    }

    private static boolean usable(FragmentManager fm) {
        return fm != null && !fm.isStateSaved() && !fm.isDestroyed();
    }

    public static Fragment findById(FragmentManager fm, int containerId) {
        return fm == null ? null : fm.findFragmentById(containerId);
    }

    public static Fragment findFragment(FragmentManager fm, int containerId) {
        return findById(fm, containerId);
    }

    public static boolean add(FragmentManager fm, Fragment fragment, String tag, int containerId) {
        if (!usable(fm) || fragment == null) {
            return false;
        }
        fm.beginTransaction().add(containerId, fragment, tag).commitNow();
        return true;
    }

    public static boolean addFragment(FragmentManager fm, Fragment fragment, String tag, int containerId) {
        return add(fm, fragment, tag, containerId);
    }

    public static boolean addFragment(FragmentManager fm, Fragment fragment, Bundle args, String tag, int containerId) {
        if (fragment != null && args != null) {
            fragment.setArguments(args);
        }
        return add(fm, fragment, tag, containerId);
    }

    public static boolean replace(FragmentManager fm, Fragment fragment, int containerId) {
        if (!usable(fm) || fragment == null) {
            return false;
        }
        fm.beginTransaction().replace(containerId, fragment).commitNow();
        return true;
    }

    /** Removes the fragment in containerId; false when there is none. */
    public static boolean remove(FragmentManager fm, int containerId) {
        Fragment f = findById(fm, containerId);
        if (!usable(fm) || f == null) {
            return false;
        }
        fm.beginTransaction().remove(f).commitNow();
        return true;
    }
}
