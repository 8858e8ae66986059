/*
 * Starts whiteboard creation by asking the binder manager for a temporary binder, passing a
 * WhiteboardCreator that carries the size and title and runs the remaining steps. It also deletes
 * temporary binders and only logs the outcome. TAG is shared with WhiteboardFileCallback's error
 * log.
 */
package app.util;

import com.belrazo.util.Log;

import app.model.Attachment;

import app.meet.ResultCallback;

import app.meet.BinderService;

public class BinderTasks {

    public static final String TAG = "g2";

    public static void createWhiteboard(Attachment attachment, int width, int height, String title) {
        BinderService.getInstance().getBinderManager().createTempBinder(new WhiteboardCreator(width,height, title));
    }

    public static void deleteTempBinders() {
        BinderService.getInstance().getBinderManager().deleteTempBinder(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "delete temp binder success");
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "delete temp binder failed");
            }
        });

    }
}
