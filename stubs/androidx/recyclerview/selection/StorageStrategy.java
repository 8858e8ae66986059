/*
 * Stand-in for androidx.recyclerview:recyclerview-selection (not served): how selected keys are
 * kept in a saved state Bundle.
 */
package androidx.recyclerview.selection;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public abstract class StorageStrategy<K> {
    abstract void save(Bundle state, String key, List<K> selection);

    abstract List<K> restore(Bundle state, String key);

    public static StorageStrategy<String> createStringStorage() {
        return new StorageStrategy<String>() {
            @Override
            void save(Bundle state, String key, List<String> selection) {
                state.putStringArrayList(key, new ArrayList<>(selection));
            }

            @Override
            List<String> restore(Bundle state, String key) {
                ArrayList<String> keys = state.getStringArrayList(key);
                return keys != null ? keys : new ArrayList<>();
            }
        };
    }
}
