package permission;

import android.content.pm.PackageManager;

/**
 * A pending request for runtime permissions: its request code, the permissions asked for, and
 * who hears the outcome.
 */
public class PermissionRequest {

    /**
     * Told when the permissions were granted. Callers override whichever of the three names they
     * use; each one forwards to the next, so a single override hears the grant.
     */
    public interface Callback {
        default void onPermissionGranted(int requestCode) {
            onGranted(requestCode);
        }

        default void onGranted(int requestCode) {
            onPermissionResult(requestCode);
        }

        default void onPermissionResult(int requestCode) {
        }

        default void onPermissionDenied(int requestCode) {
        }
    }

    private final int requestCode;
    private final String[] permissions;
    private final Callback callback;

    public PermissionRequest(int requestCode, String[] permissions, Callback callback) {
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.callback = callback;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public Callback getCallback() {
        return callback;
    }

    /** Hands the outcome of the system dialog to the callback: granted only if all were. */
    public void onResult(int[] grantResults) {
        if (callback == null) {
            return;
        }
        boolean granted = grantResults != null && grantResults.length > 0;
        if (grantResults != null) {
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
        }
        if (granted) {
            callback.onPermissionGranted(requestCode);
        } else {
            callback.onPermissionDenied(requestCode);
        }
    }
}
