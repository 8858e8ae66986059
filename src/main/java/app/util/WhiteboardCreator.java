/*
 * Receives the temporary binder created for a new whiteboard, then watches that binder's files and
 * starts creating the whiteboard file inside it. onSuccess wraps the binder id in a Room and
 * registers a listener through BinderFileManager.sendRequest. It then asks the same manager to
 * list the binder's items, passing a FileListCallback that creates the whiteboard from this
 * object's width, height and title. When the listener later sees created files, it opens the first
 * one and releases the manager.
 */
package app.util;

import com.belrazo.binder.ui.common.BinderNavigator;

import app.model.Attachment;
import app.model.BinderFile;
import app.model.Page;
import app.model.Room;
import app.model.UserBinder;

import app.meet.BinderFileManager;
import app.meet.ChatService;
import app.meet.ResultCallback;

import app.core.AppContext;

import java.util.List;

class WhiteboardCreator implements ResultCallback<UserBinder> {

    final int width;

    final int height;

    final String title;



    @Override
    public void onError3(int errorCode, String message) {

    }

    @Override
    public void onSuccess(UserBinder userBinder) {
        // Only the id is set on this room; the same instance is used by the listener and by the
        // FileListCallback.
        final Room room = new Room();
        room.setId(userBinder.getId());
        final BinderFileManager manager = new BinderFileManager();
        manager.sendRequest(room, new ChatService.StateListener() {
            @Override
            public void onAttachmentChanged(Attachment attachment) {

            }

            @Override
            public void onFilesDeleted(List<BinderFile> files) {

            }

            @Override
            public void onPagesCreated(List<Page> pages) {
            }

            @Override
            public void onPagesDeleted(List<Page> pages) {
            }

            @Override
            public void onPagesUpdated(List<Page> pages) {

            }

            @Override
            public void onFilesUpdated(List<BinderFile> files) {
            }

            @Override
            public void onJoined(List<Attachment> attachments) {

            }

            @Override
            public void onUpdated(List<Attachment> attachmentList) {

            }

            @Override
            public void onLeft(List<Attachment> attachments) {

            }

            @Override
            public void onLoadCompleted() {

            }

            @Override
            public void onFilesCreated(List<BinderFile> binderFileList) {
                // Open the new whiteboard once it is ready
                BinderFile whiteboardFile = binderFileList.get(0);
                if (whiteboardFile != null && whiteboardFile.getContent() != null) {
                    // The file is opened and the manager released only when its content status is
                    // 0; any other status does nothing here, and the manager stays unreleased.
                    if (whiteboardFile.getContent().getStatus() == 0) {
                        BinderNavigator.openBinderFile(AppContext.getContext(), room, whiteboardFile, true);
                        if (manager != null) {
                            manager.release();
                        }
                    }
                }

            }

        }, null);

        // Listing starts after sendRequest, so the listener is in place before the list request
        // and the whiteboard creation that follows from its result.
        manager.listItems(null, new FileListCallback(this, room));
    }

    WhiteboardCreator(int width, int height, String whiteboardTitle){
        this.width = width;
        this.height = height;
        this.title = whiteboardTitle;
    }

}
