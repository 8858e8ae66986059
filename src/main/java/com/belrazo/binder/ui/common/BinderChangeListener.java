package com.belrazo.binder.ui.common;

import java.util.List;

import app.model.Attachment;
import app.model.BinderFile;

/** Told by a BinderController of changes to the folders and files of the folder being looked at. */
public interface BinderChangeListener {
    void onCurrentFolderDeleted(Attachment folder);

    void onBinderFoldersUpdated(List<? extends Attachment> folders);

    void onBinderFoldersCreated(List<? extends Attachment> folders);

    void onBinderFoldersDeleted(List<? extends Attachment> folders);

    void onBinderFilesDeleted(List<? extends BinderFile> files);

    void onBinderFilesUpdated(List<? extends BinderFile> files);

    void onBinderFilesCreated(List<? extends BinderFile> files);

    void onBinderFileOrderUpdated(Attachment folder);
}
