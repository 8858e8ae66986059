package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.AppContext;
import app.media.MediaPicker;

/**
 * Turns the results of the camera and media pickers (request codes 3 photo taken, 12 photos picked,
 * 5 video picked, 6 video taken) into a message: what 1012, arg1 the kind (1, 2, 4, 5), obj the media.
 */
public class ResultDispatcher {
    public interface Listener {
        void onResultMessage(Message msg);
    }

    public static void dispatch(Context context, Listener listener, int requestCode, int resultCode, Intent data) {
        if (listener == null || resultCode != Activity.RESULT_OK) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = 1012;
        if (requestCode == 3) {
            msg.arg1 = 1;
            msg.obj = new MediaPicker.ImageInfo(new File(AppContext.getTempDir(), "taken_picture.jpg").getAbsolutePath());
        } else if (requestCode == 12 && data != null) {
            List<MediaPicker.ImageInfo> pics = new ArrayList<>();
            for (Uri uri : urisOf(data)) {
                MediaPicker.ImageInfo pic = new MediaPicker.ImageInfo(FilePicker.getFilePathFromUri(context, uri));
                pic.uri = uri;
                pics.add(pic);
            }
            msg.arg1 = 2;
            msg.obj = pics;
        } else if ((requestCode == 5 || requestCode == 6) && data != null && data.getData() != null) {
            msg.arg1 = requestCode == 5 ? 4 : 5;
            msg.obj = new MediaPicker.VideoInfo(data.getData(), FilePicker.getFilePathFromUri(context, data.getData()));
        } else {
            return;
        }
        listener.onResultMessage(msg);
    }

    private static List<Uri> urisOf(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }
}
