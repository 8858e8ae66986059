/*
 * Callbacks the web note presenter uses to report failures.
 */
package com.belrazo.binder.ui.webnote;

import app.mvp.BaseView;

public interface WebNoteView extends BaseView {
    void showError(int errorCode, String errorMsg);
    void showAutoSaveError();

    void showEditorTypeError();
}
