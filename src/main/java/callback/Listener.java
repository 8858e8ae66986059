package callback;

/** A callback the embedding app sets for a user action (a button, a chat picked, a member removed). */
public interface Listener<T> {
    void invoke(T value);
}
