package callback;

/** Asked for a value the embedding app provides (a display name, an object). */
public interface ValueCallback<T> {
    T getValue(T key);
}
