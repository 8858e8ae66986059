package app.permission;

import permission.PermissionRequest;

/** Permission requests of the screens: the callback told once the user grants one. */
public final class PermissionManager {
    private PermissionManager() {
    }

    public interface GrantCallback extends PermissionRequest.Callback {
    }
}
