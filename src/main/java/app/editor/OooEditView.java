package app.editor;

import app.clientgroup.ClientGroupView;

/**
 * Informs about the result of edit and delete operations.
 */
public interface OooEditView extends ClientGroupView {
    /**
     * Reports a failed edit or delete by its numeric error code.
     */
    void showError(int errorCode);
    void onSaveSuccess();
}
