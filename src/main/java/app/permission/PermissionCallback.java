package app.permission;

/** Told whether a permission check let the action through. */
public interface PermissionCallback {
    void onResult(boolean granted);
}
