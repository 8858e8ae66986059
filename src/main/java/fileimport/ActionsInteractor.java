package fileimport;

/** The add-file screen's side of an import: progress, errors and the busy alert. */
public interface ActionsInteractor {

    interface Listener {
        void showError(int errorCode, String message);

        void showProgress(String message, boolean show);

        void showAlert();

        void dismissAlert();
    }
}
