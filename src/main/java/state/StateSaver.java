package state;

import android.os.Bundle;

import icepick.Icepick;

/**
 * Saves a screen's state fields into its saved-instance bundle and restores them, through the
 * screen's generated Name$$Icepick binder (see StateHelper).
 */
public final class StateSaver {
    private StateSaver() {
    }

    public static <T> void save(T target, Bundle outState) {
        if (target != null && outState != null) {
            Icepick.saveInstanceState(target, outState);
        }
    }

    public static <T> void restore(T target, Bundle savedState) {
        if (target != null && savedState != null) {
            Icepick.restoreInstanceState(target, savedState);
        }
    }
}
