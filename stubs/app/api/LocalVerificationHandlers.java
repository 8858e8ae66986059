// Stand-in for the service's server (part of LocalService): one-time codes and the email or text
// that carries them.
package app.api;

import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * STAND-IN (part of LocalService, the in-memory replacement of the service's server): one-time
 * codes sent to an account's email or phone (two-factor sign-in, code sign-in, password reset).
 * Delivery is the outbox: lastCode(login) is what the email or text message would carry.
 */
public final class LocalVerificationHandlers {
    private static final Map<String, String> OUTBOX = new ConcurrentHashMap<>();
    /** Codes verified per user, each good once as the second factor of a LOGIN. */
    private static final Map<String, String> VERIFIED = new ConcurrentHashMap<>();
    private static final Random RANDOM = new Random();

    private LocalVerificationHandlers() {
    }

    /** The last code sent to this email or phone; null when none is waiting. */
    public static String lastCode(String login) {
        return login == null ? null : OUTBOX.get(login.trim().toLowerCase(Locale.ROOT));
    }

    /** Whether the code was verified for the user (used up by this check). */
    static boolean passSecondFactor(String userId, String code) {
        return code != null && code.equals(VERIFIED.remove(userId));
    }

    static void registerAll(LocalService s) {
        // a code may go to a new person's email or phone too (password-free sign-in of someone
        // with no portal yet); a password reset needs an account
        s.register("SEND_VERIFICATION_EMAIL", (svc, c) -> sendCode(svc, c, false));
        s.register("SEND_VERIFICATION_SMS", (svc, c) -> sendCode(svc, c, false));
        s.register("RESET_PASSWORD", (svc, c) -> sendCode(svc, c, true));
        s.register("VERIFY_CODE", (svc, c) -> {
            String login = login(svc, c);
            String userId = c.str("user_id").isEmpty() ? svc.userIdForLogin(login) : c.str("user_id");
            String code = lastCode(login);
            if (code == null || !code.equals(c.str("code"))) {
                return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "incorrect verification code");
            }
            OUTBOX.remove(login.trim().toLowerCase(Locale.ROOT));
            if (userId == null) {
                return ApiResponse.success(new ResponseData());
            }
            VERIFIED.put(userId, code);
            return ApiResponse.success(new ResponseData().put("user_id", userId)
                    .put("org_id", svc.readProperty(userId, "", "org_id")));
        });
    }

    /** The email or phone the request names, or that of its user_id. */
    private static String login(LocalService svc, LocalService.Call c) {
        if (!c.str("email").isEmpty()) return c.str("email");
        if (!c.str("phone_number").isEmpty()) return c.str("phone_number");
        Object email = c.str("user_id").isEmpty() ? null : svc.readProperty(c.str("user_id"), "", "email");
        return email == null ? "" : email.toString();
    }

    private static ApiResponse sendCode(LocalService svc, LocalService.Call c, boolean accountNeeded) {
        String login = login(svc, c);
        if (login.isEmpty() || accountNeeded && svc.userIdForLogin(login) == null) {
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no account for " + login);
        }
        OUTBOX.put(login.trim().toLowerCase(Locale.ROOT), String.format("%06d", RANDOM.nextInt(1000000)));
        return ApiResponse.success(new ResponseData());
    }
}
