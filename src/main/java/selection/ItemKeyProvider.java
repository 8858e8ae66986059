package selection;

/**
 * Maps between an adapter position and the stable key a selection keeps for it.
 */
public abstract class ItemKeyProvider<K> {
    /** The key of the item at the position, or null when there is none. */
    public abstract K getKey(int position);

    /** The position of the item with the key, or RecyclerView.NO_POSITION when it is not shown. */
    public abstract int getPosition(K key);
}
