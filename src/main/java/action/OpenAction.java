package action;

/**
 * Opens something for a target (a chat's settings, the search screen ...). execute runs
 * openBinder; the subclass reports to listener when it has one.
 *
 * @param <T> what is opened for
 * @param <L> the listener told of the outcome
 */
public abstract class OpenAction<T, L> {

    protected final L listener;

    protected OpenAction(L listener) {
        this.listener = listener;
    }

    public void execute(T target) {
        openBinder(target);
    }

    public abstract void openBinder(T target);
}
