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

    default void onLoadStart() {
    }

    default void onLoadEnd() {
    }
}
