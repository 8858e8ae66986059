package util;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.config.IdRes;

/** Adds, finds and removes fragments in a manager. */
public final class FragmentHelper {
    private FragmentHelper() {
    }

    /** Adds the fragment, with the arguments, into the host's fragment_container under the tag. */
    public static void addFragment(FragmentManager fm, Fragment fragment, Bundle args, String tag) {
        if (args != null) {
            fragment.setArguments(args);
        }
        fm.beginTransaction().add(IdRes.fragment_container, fragment, tag).commitNow();
    }

    /** The fragment shown in the container with this id, or null. */
    public static Fragment findFragment(FragmentManager fm, int containerId) {
        return fm.findFragmentById(containerId);
    }

    /** The fragment added under this tag, or null. */
    public static Fragment findByTag(FragmentManager fm, String tag) {
        return fm.findFragmentByTag(tag);
    }

    /** Removes the fragment, playing the exit animation. */
    public static void removeFragment(FragmentManager fm, Fragment fragment, int exitAnim) {
        fm.beginTransaction().setCustomAnimations(0, exitAnim).remove(fragment).commitAllowingStateLoss();
    }
}
