/*
 * Final step of whiteboard creation. It receives the result of WhiteboardRequest.createWhiteboard
 * and calls cleanup on the request on both success and error, logging errors under
 * BinderTasks.TAG. Opening the new file is handled by WhiteboardCreator's listener, not here.
 */
package app.util;

import com.belrazo.util.Log;

import app.model.BinderFile;

import app.meet.ResultCallback;
import app.meet.WhiteboardRequest;

class WhiteboardFileCallback implements ResultCallback<BinderFile>{

    final WhiteboardRequest request;

    final FileListCallback fileListCallback;

    @Override
    public void onSuccess(BinderFile binderFile) {
        if (request != null) {
            request.cleanup();
        }
    }

    @Override
    public void onError3(int errorCode, String errorMessage) {
        Log.e(BinderTasks.TAG, "createWhiteboardFile, errorCode={}, message={}", errorCode, errorMessage);

        if (request != null) {
            request.cleanup();
        }
    }

    WhiteboardFileCallback(FileListCallback fileListCallback, WhiteboardRequest request) {
        this.fileListCallback = fileListCallback;
        this.request = request;
    }

}
