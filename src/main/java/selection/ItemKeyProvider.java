package selection;

/**
 * Maps between an adapter position and the stable key a selection keeps for it.
 */
public abstract class ItemKeyProvider<K> {
    /** Keys of every item are known (mapped); or only of the items laid out now (cached). */
    public static final int SCOPE_MAPPED = 0;
    public static final int SCOPE_CACHED = 1;

    protected ItemKeyProvider() {
    }

    protected ItemKeyProvider(int scope) {
    }

    /** The key of the item at the position, or null when there is none. */
    public abstract K getKey(int position);

    /** The position of the item with the key, or RecyclerView.NO_POSITION when it is not shown. */
    public abstract int getPosition(K key);
}
