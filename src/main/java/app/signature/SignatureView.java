package app.signature;

import app.mvp.BaseView;

/**
 * A null or empty path means there is no stored image to show.
 */
public interface SignatureView extends BaseView {
    /**
     * Show the user's signature or initials image.
     *
     * @param path image file path
     */
    void showSignature(String path);
}
