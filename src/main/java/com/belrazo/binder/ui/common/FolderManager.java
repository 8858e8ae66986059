package com.belrazo.binder.ui.common;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.meet.BinderFileManager;
import app.meet.ChatService;
import app.meet.ResultCallback;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.Document2;
import app.model.Room;

/**
 * The folders and files of one folder of a binder (null: its top level), kept by id as the binder
 * file service lists them. A folder already loaded is answered from what is kept; a new one is
 * listed and the listener is told when its folders and files arrive (with the binder's sign
 * documents in it).
 */
public class FolderManager {
    /** Folders of signing requests. */
    private static final int SIGN_FOLDER = 30;

    private final BinderListener listener;
    private final BinderLoader owner;
    private final boolean legacyFolders;
    private final boolean signFolders;
    private final Map<String, Attachment> folders = new LinkedHashMap<>();
    private final Map<String, BinderFile> files = new LinkedHashMap<>();
    private BinderFileManager fileManager;
    private Attachment loadedFolder;
    private boolean loaded;

    public FolderManager(Room binder, BinderListener listener, BinderLoader owner, boolean legacyFolders,
                         boolean signFolders) {
        this.listener = listener;
        this.owner = owner;
        this.legacyFolders = legacyFolders;
        this.signFolders = signFolders;
        fileManager = new BinderFileManager();
        fileManager.sendRequest(binder, new ChatService.StateListener() {
            // The binder file service reports added folders through onLeft and removed ones
            // through onJoined; only those of the loaded folder reach the listener.
            @Override
            public void onLeft(List<Attachment> added) {
                List<Attachment> shown = new ArrayList<>();
                for (Attachment f : added) {
                    if (TextUtils.equals(idOf(f.getParent()), idOf(loadedFolder))
                            && (signFolders || f.getFolderType() != SIGN_FOLDER)) {
                        folders.put(f.getId(), f);
                        shown.add(f);
                    }
                }
                if (!shown.isEmpty()) listener.onFoldersAdded(shown);
            }

            @Override
            public void onUpdated(List<Attachment> updated) {
                List<Attachment> shown = new ArrayList<>();
                for (Attachment f : updated) {
                    if (folders.containsKey(f.getId())) shown.add(f);
                }
                if (!shown.isEmpty()) listener.onFoldersUpdated(shown);
            }

            @Override
            public void onJoined(List<Attachment> removed) {
                List<Attachment> shown = new ArrayList<>();
                for (Attachment f : removed) {
                    if (folders.remove(f.getId()) != null) shown.add(f);
                }
                if (!shown.isEmpty()) listener.onFoldersRemoved(shown);
            }

            @Override
            public void onFilesCreated(List<BinderFile> added) {
                List<BinderFile> shown = new ArrayList<>();
                for (BinderFile f : added) {
                    if (f.isInFolder(loadedFolder)) {
                        files.put(f.getId(), f);
                        shown.add(f);
                    }
                }
                if (!shown.isEmpty()) listener.onFilesAdded(shown);
            }

            @Override
            public void onFilesUpdated(List<BinderFile> updated) {
                listener.onFilesUpdated(updated);
            }

            @Override
            public void onFilesDeleted(List<BinderFile> removed) {
                for (BinderFile f : removed) {
                    files.remove(f.getId());
                }
                listener.onFilesRemoved(removed);
            }
        }, new ChatService.ResultListener() {
            // a changed sign document (moved to another folder, say) is told as a changed file
            @Override
            public void onSuccess(List<Document2> updated) {
                listener.onFilesUpdated(updated);
            }

            @Override
            public void onFailure(List<Document2> added) {
            }

            @Override
            public void onPartial(List<Document2> removed) {
                for (Document2 d : removed) {
                    files.remove(d.getId());
                }
                listener.onFilesRemoved(removed);
            }
        });
    }

    private static String idOf(Attachment folder) {
        return folder == null ? null : folder.getId();
    }

    /** Lists the folder unless it is the one already loaded. */
    public void loadFolder(Attachment folder) {
        if (fileManager == null) {
            return;
        }
        if (loaded && TextUtils.equals(idOf(folder), idOf(loadedFolder))) {
            return;
        }
        loaded = true;
        loadedFolder = folder;
        folders.clear();
        files.clear();
        final String requested = idOf(folder);
        fileManager.fetchChildren(folder, new ResultCallback<List<Attachment>>() {
            @Override
            public void onSuccess(List<Attachment> result) {
                if (!TextUtils.equals(requested, idOf(loadedFolder)) || result == null) return;
                List<Attachment> shown = new ArrayList<>();
                for (Attachment f : result) {
                    if (!signFolders && f.getFolderType() == SIGN_FOLDER) continue;
                    folders.put(f.getId(), f);
                    shown.add(f);
                }
                listener.onFoldersUpdated(shown);
            }
        });
        fileManager.listItems(folder, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onSuccess(List<BinderFile> result) {
                if (!TextUtils.equals(requested, idOf(loadedFolder)) || result == null) return;
                for (BinderFile f : result) {
                    files.put(f.getId(), f);
                }
                listener.onFilesUpdated(result);
            }
        });
        // the binder's sign documents are files of their folder (FileItemHolder draws their signing state)
        if (signFolders) {
            fileManager.listPending(new ResultCallback<List<Document2>>() {
                @Override
                public void onSuccess(List<Document2> result) {
                    if (!TextUtils.equals(requested, idOf(loadedFolder)) || result == null) return;
                    List<Document2> shown = new ArrayList<>();
                    for (Document2 d : result) {
                        if (!d.isInFolder(folder)) continue;
                        files.put(d.getId(), d);
                        shown.add(d);
                    }
                    listener.onFilesAdded(shown);
                }
            });
        }
    }

    public Map<String, Attachment> getFolders() {
        return folders;
    }

    public Map<String, BinderFile> getFiles() {
        return files;
    }

    public void destroy() {
        if (fileManager != null) {
            fileManager.close();
            fileManager = null;
        }
        folders.clear();
        files.clear();
    }
}
