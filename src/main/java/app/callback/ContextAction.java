package app.callback;

/** An action run against a context (an Activity or the Application). */
public interface ContextAction<T> {
    void invoke(T context);
}
