package permission;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;

import com.belrazo.util.Log;

/**
 * Asks for the runtime permissions a feature needs, named by the feature's request code (20150
 * pick a file, 20170 take a photo ...). When they are all granted already the callback hears the
 * grant at once; otherwise the system asks, and the activity hands the answer back through
 * onRequestPermissionsResult (BaseActivity does), which tells the pending request's callback.
 */
public class PermissionHelper {

    private static final String TAG = "PermissionHelper";

    public static final int CONTACTS = 20130;
    public static final int SCREEN_CLIP = 20140;
    public static final int PICK_FILE = 20150;
    public static final int PICK_PHOTO = 20151;
    public static final int PICK_VIDEO = 20152;
    public static final int DOWNLOAD = 20160;
    public static final int TAKE_PHOTO = 20170;
    public static final int TAKE_VIDEO = 20171;
    public static final int LOCATION = 20180;
    public static final int MICROPHONE = 20190;
    public static final int MEET_CAMERA = 20210;
    public static final int SHARE_FILE = 20220;
    public static final int DOC_SCAN = 20290;

    /** Hears the grant of a request. */
    public interface Callback extends PermissionRequest.Callback {
        @Override
        void onGranted(int requestCode);
    }

    /** The same as Callback (also taken where a Callback is). */
    public interface PermissionCallback extends Callback {
        @Override
        void onGranted(int requestCode);
    }

    private static final SparseArray<PermissionRequest> PENDING = new SparseArray<>();

    public PermissionHelper() {
    }

    /** The permissions the feature of requestCode needs on this Android version; none when unknown. */
    public static String[] permissionsFor(int requestCode) {
        boolean media = Build.VERSION.SDK_INT >= 33;
        switch (requestCode) {
            case CONTACTS:
                return new String[]{Manifest.permission.READ_CONTACTS};
            case SCREEN_CLIP:
            case MICROPHONE:
                return new String[]{Manifest.permission.RECORD_AUDIO};
            case PICK_FILE:
            case SHARE_FILE:
                return media ? new String[0] : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            case PICK_PHOTO:
                return media ? new String[]{Manifest.permission.READ_MEDIA_IMAGES}
                        : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            case PICK_VIDEO:
                return media ? new String[]{Manifest.permission.READ_MEDIA_VIDEO}
                        : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            case DOWNLOAD:
                return Build.VERSION.SDK_INT >= 29 ? new String[0]
                        : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            case TAKE_PHOTO:
            case MEET_CAMERA:
            case DOC_SCAN:
                return new String[]{Manifest.permission.CAMERA};
            case TAKE_VIDEO:
                return new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            case LOCATION:
                return new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION};
            default:
                return new String[0];
        }
    }

    /** Asks for permissions under requestCode; callback hears the grant (at once when held). */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode,
                                          PermissionRequest.Callback callback) {
        PermissionRequest request = new PermissionRequest(requestCode, permissions, callback);
        if (PermissionUtils.hasPermissions(activity, permissions)) {
            if (callback != null) {
                callback.onPermissionGranted(requestCode);
            }
            return;
        }
        if (activity == null) {
            Log.w(TAG, "requestPermissions: no activity for request {}", requestCode);
            request.onResult(null);
            return;
        }
        synchronized (PENDING) {
            PENDING.put(requestCode, request);
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void requestPermissions(Activity activity, int requestCode, Callback callback) {
        requestPermissions(activity, permissionsFor(requestCode), requestCode, callback);
    }

    /** As below, for a caller that only hears the grant (a Kotlin lambda). */
    public static void requestPermission(Activity activity, int requestCode, Callback callback) {
        requestPermissions(activity, permissionsFor(requestCode), requestCode, callback);
    }

    public static void requestPermission(Activity activity, int requestCode, PermissionRequest.Callback callback) {
        requestPermissions(activity, permissionsFor(requestCode), requestCode, callback);
    }

    /** Asks without a callback: the activity's own onRequestPermissionsResult hears the answer. */
    public static void requestPermission(Activity activity, int requestCode) {
        requestPermissions(activity, permissionsFor(requestCode), requestCode, null);
    }

    /** Asks for the camera (and microphone) under the request code given. */
    public static void requestCamera(Activity activity, int requestCode, PermissionRequest.Callback callback) {
        requestPermissions(activity, permissionsFor(MEET_CAMERA), requestCode, callback);
    }

    public static void request(Activity activity, int requestCode, PermissionRequest.Callback callback) {
        requestPermissions(activity, permissionsFor(requestCode), requestCode, callback);
    }

    /** Hands the system's answer to the pending request of requestCode; false when none waits. */
    public static boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequest request;
        synchronized (PENDING) {
            request = PENDING.get(requestCode);
            PENDING.remove(requestCode);
        }
        if (request == null) {
            return false;
        }
        request.onResult(grantResults);
        return true;
    }
}
