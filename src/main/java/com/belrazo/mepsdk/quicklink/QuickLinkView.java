package com.belrazo.mepsdk.quicklink;

import app.model.Room;

/** The quick link browser as its presenter drives it. */
public interface QuickLinkView {
    /** A clip was saved into chat; the screen may offer to open it. */
    void showRetrySnackbar(Room chat);

    void showToast(String message);

    void showStatusSnackbar(boolean connected);

    void showAccessDeniedDialog();

    void showInfoDialog();

    void showLoading();

    void hideLoading();
}
