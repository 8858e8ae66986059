package app.editor;

import app.model.User;

/** The out-of-office editor as OooMessagePresenter drives it. */
interface OooMessageView {
    void updateMessages();

    void showLoading();

    void hideLoading();

    void close();

    void showError(int errorCode);

    /** The backup user found for the typed email, or null when there is none. */
    void setBackupUser(User user);
}
