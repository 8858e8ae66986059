/*
 * A tag Item that exposes its key, value and updated_time fields through Item's getString and
 * getLong. getName returns the key, and toString shows only the key and value.
 */
package app.meet;

import app.model.Item;

public class StoredValue extends Item {
    private long timestamp = 0L;

    @Override
    public String toString() {
        return "MxTag{key=" + getKey() + ", value=" + getValue() + "}";
    }

    public String getKey() {
        return getString("key");
    }

    public long getUpdatedTime() {
        return getLong("updated_time");
    }

    /** Tags are named by their key. */
    public String getName() {
        return getKey();
    }

    public String getValue() {
        return getString("value");
    }

}
