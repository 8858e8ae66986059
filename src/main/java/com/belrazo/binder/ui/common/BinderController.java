package com.belrazo.binder.ui.common;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.meet.BinderFileManager;
import app.meet.ChatService;
import app.meet.RemoteApi;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.Room;

import app.model.BinderMember;

/** Keeps one binder loaded for a files or signing screen and tells its listeners of its state. */
public class BinderController {

    private FolderManager folderManager;
    private ChatService operations;
    private Attachment currentFolder;

    /**
     * Lists the binder's folders through a FolderManager and tells changeListener of them under
     * its names; file and folder operations go through the binder file service.
     */
    public BinderController(Room binder, final BinderChangeListener changeListener, BinderStateListener owner,
                            boolean legacyFolders, boolean signFolders) {
        operations = new BinderFileManager();
        operations.sendRequest(binder, null, null);
        folderManager = new FolderManager(binder, new com.belrazo.binder.ui.common.BinderListener() {
            @Override
            public void onFoldersAdded(List<? extends Attachment> folders) {
                changeListener.onBinderFoldersCreated(folders);
            }

            @Override
            public void onFoldersUpdated(List<? extends Attachment> folders) {
                changeListener.onBinderFoldersUpdated(folders);
            }

            @Override
            public void onFolderAdded(Attachment folder) {
                changeListener.onBinderFoldersCreated(Collections.singletonList(folder));
            }

            @Override
            public void onFolderUpdated(Attachment folder) {
                changeListener.onBinderFoldersUpdated(Collections.singletonList(folder));
            }

            @Override
            public void onFoldersRemoved(List<? extends Attachment> folders) {
                // The folder being looked at went away: its owner moves out of it.
                for (Attachment f : folders) {
                    if (currentFolder != null && currentFolder.getId().equals(f.getId())) {
                        changeListener.onCurrentFolderDeleted(currentFolder);
                        return;
                    }
                }
                changeListener.onBinderFoldersDeleted(folders);
            }

            @Override
            public void onFilesAdded(List<? extends BinderFile> files) {
                changeListener.onBinderFilesCreated(files);
            }

            @Override
            public void onFilesUpdated(List<? extends BinderFile> files) {
                changeListener.onBinderFilesUpdated(files);
            }

            @Override
            public void onFilesRemoved(List<? extends BinderFile> files) {
                changeListener.onBinderFilesDeleted(files);
            }
        }, owner, legacyFolders, signFolders);
    }

    /** Creating folders, cancelling uploads ... in the binder. */
    public ChatService getOperations() {
        return operations;
    }

    /** Looks at the folder (null: the top level), listing it unless it is already listed. */
    public void setCurrentFolder(Attachment folder) {
        currentFolder = folder;
        if (folderManager != null) folderManager.loadFolder(folder);
    }

    /** The folders of the current folder, by id. */
    public Map<String, Attachment> getFolders() {
        return folderManager == null ? Collections.<String, Attachment>emptyMap() : folderManager.getFolders();
    }

    /** The files of the current folder, by id. */
    public Map<String, BinderFile> getDeletedFolders() {
        return folderManager == null ? Collections.<String, BinderFile>emptyMap() : folderManager.getFiles();
    }

    public void cleanup() {
        if (folderManager != null) {
            folderManager.destroy();
            folderManager = null;
        }
        if (operations != null) {
            operations.close();
            operations = null;
        }
    }

    /**
     * Told of the loaded binder's state, members and pages. It is the binder interactor's sync
     * listener (BinderInteractor.addListener): the interactor's load and member callbacks reach
     * the names below.
     */
    public interface BinderListener extends RemoteApi.SyncListener {
        @Override
        void onStateChanged(boolean connect);

        @Override
        default void onBinderLoadSuccess(boolean upToDate) {
            onBinderLoaded();
            if (upToDate) onBinderUpToDate();
        }

        @Override
        default void onLoadError(int code, String message) {
            onLoadFailed(code, message);
        }

        @Override
        default void onBinderMembersAdded(List<BinderMember> members) {
            onMembersAdded(members);
        }

        @Override
        default void onBinderMembersRemoved(List<BinderMember> members) {
            onMembersDeleted(members);
        }

        @Override
        default void onMemberJoined(BinderMember member, long lastSeen) {
            onMemberActivity(member, lastSeen);
        }

        void onMembersAdded(List<BinderMember> members);

        void onBinderLoaded();

        void onBinderUpToDate();

        void onLoadFailed(int errCode, String message);

        void onMembersUpdated(List<BinderMember> members);

        void onUpdateFailed(int errCode, String message);

        void onEvent(Event event);

        void onBinderDeleted();

        void onCloseFailed(int errCode, String message);

        @Override
        void onBinderUpdated();

        void onBinderClosed();

        void onMembersDeleted(List<BinderMember> members);

        void onProgress(int progress);

        void onBinderRenamed();

        void onPagesChanged();

        void onMemberActivity(BinderMember member, long timestamp);
    }

    /** One change of the loaded binder. */
    public static class Event {
    }
}
