/*
 * Second step of whiteboard creation. Once the temporary binder's item list arrives, it ignores
 * the list and issues a WhiteboardRequest for the same room with the creator's width, height and
 * title. The request is handed to a WhiteboardFileCallback, which cleans it up afterwards.
 */
package app.util;

import app.model.BinderFile;
import app.model.Room;

import app.meet.ResultCallback;
import app.meet.WhiteboardRequest;

import java.util.List;

class FileListCallback implements ResultCallback<List<BinderFile>> {
    final Room room;

    final WhiteboardCreator creator;

    @Override
    public void onError3(int errorCode, String message) {

    }

    @Override
    public void onSuccess(List<BinderFile> fileList) {
        // Create the whiteboard file
        final WhiteboardRequest request = new WhiteboardRequest();
        request.setRoom(room);
        // The callback is given this object and the request, so the request it cleans up is the
        // one created here.
        request.createWhiteboard(null, creator.width, creator.height, creator.title, false, null,
                new WhiteboardFileCallback(this, request));
    }

    FileListCallback(WhiteboardCreator creator, Room room) {
        this.room = room;
        this.creator = creator;
    }

}
