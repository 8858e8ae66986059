package com.belrazo.binder.ui.common;

import java.util.List;

import app.model.Attachment;
import app.model.BinderFile;

/** Told of the folders and files of the binder folder being looked at (FolderManager). */
public interface BinderListener {
    void onFoldersAdded(List<? extends Attachment> folders);

    void onFoldersUpdated(List<? extends Attachment> folders);

    void onFolderAdded(Attachment folder);

    void onFolderUpdated(Attachment folder);

    void onFoldersRemoved(List<? extends Attachment> folders);

    void onFilesAdded(List<? extends BinderFile> files);

    void onFilesUpdated(List<? extends BinderFile> files);

    void onFilesRemoved(List<? extends BinderFile> files);
}
