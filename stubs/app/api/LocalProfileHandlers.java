package app.api;

import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * STAND-IN (part of LocalService, the in-memory replacement of the service's server): the
 * profile requests of part I. CHANGE_PASSWORD sets the signed-in user's password; an account
 * that has one must give it as old_password; the new one needs 8 characters or more.
 */
final class LocalProfileHandlers {
    static final int MIN_PASSWORD_LENGTH = 8;

    private LocalProfileHandlers() {
    }

    static void registerAll(LocalService s) {
        s.register("CHANGE_PASSWORD", (svc, c) -> {
            String next = c.str("new_password");
            if (next.length() < MIN_PASSWORD_LENGTH) {
                return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "the new password is too short");
            }
            if (svc.hasPassword(c.userId) && !svc.checkPassword(c.userId, c.str("old_password"))) {
                return ApiResponse.error(ApiResponse.ERROR_UNAUTHORIZED, "wrong password");
            }
            svc.setPassword(c.userId, next);
            return ApiResponse.success(new ResponseData());
        });
    }
}
