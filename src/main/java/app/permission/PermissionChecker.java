package app.permission;

import app.access.AccessLevel;
import app.content.ContentListener;

/**
 * Hears an upload before it is sent: says whether the content (its size and type, in level) may
 * be uploaded.
 */
public interface PermissionChecker extends ContentListener {
    void checkPermissions(AccessLevel level, PermissionCallback permissionCallback);
}
