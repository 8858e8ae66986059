package app.mvp;

/**
 * A presenter bound to a view of type V and working on data of type D. attachView binds the view,
 * detachView unbinds it; cleanup releases the presenter when its screen goes away.
 */
public interface Presenter<V, D> {

    default void attachView(V view) {
    }

    default void detachView() {
    }

    default void cleanup() {
        detachView();
    }

    default void initialize(D data) {
        init(data);
    }

    /** Starts the work after the view is attached. */
    default void start() {
    }

    default void destroy() {
        cleanup();
    }

    default void init(D data) {
        attach(data);
    }

    /** Two-step presenters take their data (a Context ...) first, then bind the view. */
    default void attach(D data) {
    }

    default void bindView(V view) {
        attachView(view);
    }

    default void setView(V view) {
        attachView(view);
    }

    /** The view was made: bind it (presenters that load on binding override this). */
    default void onViewCreate(V view) {
        attachView(view);
    }

    default void detach() {
        detachView();
    }

    default void release() {
        cleanup();
    }

    default void cleanup2() {
        cleanup();
    }

    default void stop() {
        detachView();
    }
}
