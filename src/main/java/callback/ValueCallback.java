package callback;

/**
 * Asked for a value the embedding app provides (a display name, an object); as the name
 * listener, it is also asked before a signature with that name is submitted.
 */
public interface ValueCallback<T> extends esign.WillSubmitESignListener<T> {
    T getValue(T key);
}
