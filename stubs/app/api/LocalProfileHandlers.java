// Stand-in for the service's server (part of LocalService): the profile requests.
package app.api;

import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.UUID;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN (part of LocalService, the in-memory replacement of the service's server): the
 * profile requests. CHANGE_PASSWORD sets the signed-in user's password; an account
 * that has one must give it as old_password; the new one needs 8 characters or more.
 * GET_USER_JWT issues a token for the signed-in user to open a quick link ("url"): a JWT with the
 * user id, email, link and a 5-minute expiry, signed with HMAC-SHA256 by a key of this service.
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
        s.register("GET_USER_JWT", (svc, c) -> {
            if (c.userId == null) return ApiResponse.error(ApiResponse.ERROR_UNAUTHORIZED, "not signed in");
            long now = System.currentTimeMillis() / 1000;
            JSONObject claims = new JSONObject();
            try {
                claims.put("sub", c.userId).put("email", String.valueOf(svc.readProperty(c.userId, "", "email")))
                        .put("aud", c.str("url")).put("iat", now).put("exp", now + 300);
            } catch (JSONException e) {
                return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, e.getMessage());
            }
            String body = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "." + b64(claims.toString().getBytes(UTF_8));
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(JWT_KEY, "HmacSHA256"));
                return ApiResponse.success(new ResponseData().put("jwt", body + "." + b64(mac.doFinal(body.getBytes(UTF_8)))));
            } catch (GeneralSecurityException e) {
                return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, e.getMessage());
            }
        });
    }

    private static final Charset UTF_8 = StandardCharsets.UTF_8;
    private static final byte[] JWT_KEY = UUID.randomUUID().toString().getBytes(UTF_8);

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
