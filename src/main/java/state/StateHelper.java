package state;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;

import icepick.Injector;

/**
 * The base of the generated Name$$Icepick state binders of the meeting screens and the bundle
 * store they use: values are kept under keys prefixed with the binder's name, so a subclass and
 * its superclass never overwrite each other.
 */
public final class StateHelper {
    private StateHelper() {
    }

    /** Saves and restores one class's fields; StateSaver finds it by the Name$$Icepick name. */
    public static class StateBinder<T> extends Injector.Object<T> {
    }

    public static class BundleStore {
        private final String prefix;

        public BundleStore(String prefix) {
            this.prefix = prefix;
        }

        /** The value saved under {@code key}, or null when none was. */
        public Object get(Bundle bundle, String key) {
            return bundle.get(prefix + key);
        }

        /**
         * Saves a Parcelable or Serializable value (or removes the key for null). Other values
         * cannot go into a Bundle and are refused.
         */
        public void put(Bundle bundle, String key, Object value) {
            if (value == null) {
                bundle.remove(prefix + key);
            } else if (value instanceof Parcelable) {
                bundle.putParcelable(prefix + key, (Parcelable) value);
            } else if (value instanceof Serializable) {
                bundle.putSerializable(prefix + key, (Serializable) value);
            } else {
                throw new IllegalArgumentException("cannot save " + value.getClass() + " under " + key);
            }
        }
    }
}
