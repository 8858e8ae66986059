package app.mvp;

/**
 * A presenter bound to a view of type V and working on data of type D. attachView binds the view,
 * detachView unbinds it; cleanup releases the presenter when its screen goes away.
 */
public interface Presenter<V, D> {

    void attachView(V view);

    void detachView();

    default void cleanup() {
        detachView();
    }
}
