package util;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;

import com.belrazo.binder.ui.task.ImageProcessor;

import java.util.ArrayList;
import java.util.List;

import app.media.MediaPicker;
import app.model.Attachment;
import app.model.UserBinder;
import app.util.ResultDispatcher;

/**
 * Turns the results of the camera, the media pickers (ResultDispatcher's codes) and the location
 * picker (request code 10) into a message for the screen: what 1012, arg1 the kind (1 photo taken,
 * 2 photos picked, 4 video picked, 5 video taken, 8 location), obj the media as ImageProcessor's
 * types.
 */
public final class ResultHelper {

    public interface Callback {
        void handleMessage(Message msg);
    }

    private ResultHelper() {
    }

    public static void handleActivityResult(Activity activity, Callback callback, int requestCode, int resultCode,
                                            Intent data, boolean upload, UserBinder binder, Attachment folder) {
        if (callback == null || resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 10) {
            if (data == null || !data.hasExtra("latitude")) return;
            ImageProcessor.BitmapInfo location = ImageProcessor.BitmapInfo.ofLocation(
                    data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0));
            location.path = data.getStringExtra("map_path");
            Message msg = Message.obtain();
            msg.what = 1012;
            msg.arg1 = 8;
            msg.obj = location;
            callback.handleMessage(msg);
            return;
        }
        if (activity == null) return;
        ResultDispatcher.dispatch(activity, msg -> {
            msg.obj = convert(msg.obj);
            callback.handleMessage(msg);
        }, requestCode, resultCode, data);
    }

    private static Object convert(Object media) {
        if (media instanceof MediaPicker.ImageInfo) {
            return ImageProcessor.BitmapInfo.from((MediaPicker.ImageInfo) media);
        }
        if (media instanceof MediaPicker.VideoInfo) {
            return ImageProcessor.VideoInfo.from((MediaPicker.VideoInfo) media);
        }
        if (media instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) media) out.add(convert(o));
            return out;
        }
        return media;
    }
}
