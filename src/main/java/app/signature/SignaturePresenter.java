package app.signature;

import app.meet.ResultCallback;

import app.mvp.Presenter;

/**
 * Presenter for the signature screen. The Boolean passed to init selects initials editing instead
 * of signature editing.
 */
public interface SignaturePresenter extends Presenter<SignatureView, Boolean> {
    /**
     * Update the client's user signature.
     *
     * @param path signature file path
     */
    void updateUserSignature(String path, int step);

    void deleteSignature2(ResultCallback<Void> callback);

    /**
     * Update the client's user initials.
     *
     * @param path initials file path
     */
    void updateUserInitials(String path);

    void deleteInitials2(ResultCallback<Void> callback);
}
