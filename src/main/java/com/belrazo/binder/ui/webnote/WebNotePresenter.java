package com.belrazo.binder.ui.webnote;

import app.model.Attachment;
import app.model.Page;
import app.model.UserBinder;

import app.mvp.Presenter;

public interface WebNotePresenter extends Presenter<WebNoteView, UserBinder> {
    /** The conversation the notes go to; must run before the other calls. */
    void setBinder(UserBinder binder);

    /**
     * Insert an web note.
     *
     * @param attachment,     the file attachment
     * @param filePath        The path of the file
     * @param editorType      The editor type
     * @param autosave        If the Auto Save is enabled
     */
    void insertWebNote(Attachment attachment, String filePath, String name, int width, int height,
                              String customKeyValues, final int editorType, boolean autosave);
    void updateWebNote3(Page page, String content, boolean isRawString);
    void watchPage(Page page);
    /**
     * Failures are reported through WebNoteView.showAutoSaveError.
     */
    void updateAutoSaveSettings2(Page page, boolean autoSave);

    /**
     * Failures are reported through WebNoteView.showEditorTypeError.
     */
    void updateEditorType(Page page, int editorType);
}
