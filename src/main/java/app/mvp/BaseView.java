package app.mvp;

/** A view driven by a presenter: it can show and hide a busy state while a request runs. */
public interface BaseView {

    void showProgress();

    void hideProgress();

    default void showMessage(String message) {
    }

    default void showError(String message) {
        showMessage(message);
    }

    /** An error reported as text: shown like any error. */
    default void onErrorMessage(String message) {
        showError(message);
    }

    /** The work the view waited on is over: its busy state ends. */
    default void onFinished() {
        hideProgress();
    }

    default void onLoadStart() {
    }

    default void onLoadEnd() {
    }
}
