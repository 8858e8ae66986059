/*
 * Stand-in for androidx.recyclerview:recyclerview-selection, which the build's repository does not
 * serve: the key of a list row and back.
 */
package androidx.recyclerview.selection;

public abstract class ItemKeyProvider<K> {
    public static final int SCOPE_MAPPED = 0;
    public static final int SCOPE_CACHED = 1;

    private final int scope;

    protected ItemKeyProvider(int scope) {
        this.scope = scope;
    }

    public abstract K getKey(int position);

    /** -1 when no row has the key. */
    public abstract int getPosition(K key);
}
