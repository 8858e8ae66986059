package selection;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * How a selection of keys is saved in and read back from a Bundle (String keys here).
 */
public abstract class StorageStrategy<K> {

    public abstract Bundle asBundle(Collection<K> selection);

    public abstract List<K> asSelection(Bundle state);

    public static StorageStrategy<String> createStringStorage() {
        return new StorageStrategy<String>() {
            private static final String KEY = "selection.keys";

            @Override
            public Bundle asBundle(Collection<String> selection) {
                Bundle bundle = new Bundle();
                bundle.putStringArrayList(KEY, new ArrayList<>(selection));
                return bundle;
            }

            @Override
            public List<String> asSelection(Bundle state) {
                List<String> keys = state != null ? state.getStringArrayList(KEY) : null;
                return keys != null ? keys : new ArrayList<String>();
            }
        };
    }
}
