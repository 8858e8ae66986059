package permission;

import android.app.Activity;

/**
 * Asks an activity's runtime permissions for a request code (PermissionHelper's codes) and runs
 * the callback once they are held; the activity hands the system's answer to onPermissionsResult.
 * (Not the picked-file com.belrazo.binder.ui.chat.ChatController.)
 */
public class ChatController<T extends Activity> {

    public interface ResultCallback extends PermissionRequest.Callback {
        void onResult(int requestCode);

        @Override
        default void onPermissionResult(int requestCode) {
            onResult(requestCode);
        }
    }

    private final T activity;

    private ChatController(T activity) {
        this.activity = activity;
    }

    public static <T extends Activity> ChatController<T> create(T activity) {
        return new ChatController<>(activity);
    }

    public void requestPermission(Activity host, int requestCode, ResultCallback callback) {
        PermissionHelper.requestPermission(host != null ? host : activity, requestCode, callback);
    }

    /** Hears that the permissions of a request are held. */
    public interface PermissionCallback extends PermissionRequest.Callback {
    }

    public void requestPermission(Activity host, int requestCode, PermissionRequest.Callback callback) {
        PermissionHelper.requestPermission(host != null ? host : activity, requestCode, callback);
    }

    public boolean onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
