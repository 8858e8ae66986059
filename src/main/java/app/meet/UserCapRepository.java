/*
 * Caches two sets of capability limits from the server: user caps from GET_USER_CAP, and session
 * caps from GET_MEET_OWNER_USER_CAP for a given session key. Both replies pass through applyCaps.
 * It copies a fixed list of fields from user_cap into the target map and stores booleans as 1L or
 * 0L so getLong can read them. Reads at any level other than 1 use the session caps when they hold
 * at least one entry, and the user caps otherwise. One instance is shared through a holder class.
 */
package app.meet;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.core.ClientFactory;
import app.api.ApiClient;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UserCapRepository implements SettingsStore {
    private static final String LOG_TAG = "i7";
    private final Map<String, Object> userCaps = new HashMap<>();
    /**
     * Dropped by swapping in a new empty map rather than clearing it. The fetch callback reads
     * this field when the reply arrives, so applyCaps fills whichever map is current then.
     */
    private Map<String, Object> sessionCaps = new HashMap<>();
    private ApiClient apiClient;

    private UserCapRepository() {
        apiClient = ClientFactory.getClient();
    }

    public static SettingsStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public long getLong(final int level, final String key, final long def) {
        Map<String, Object> caps = userCaps;
        // Level 1 always reads the user caps. For example, level 2 reads the session caps only
        // once they hold an entry, and falls back to the user caps while they are empty.
        if (level != 1 && !sessionCaps.isEmpty()) {
            caps = sessionCaps;
        }

        Object ret = caps.get(key);
        // Only Long values come back, and a missing key or any other type gives def. Booleans were
        // stored as 1L or 0L, so allow_meet_voip reads as 1 when allowed.
        if (ret instanceof Long) {
            return (Long) ret;
        } else {
            return def;
        }
    }

    @Override
    public List<String> getStringList(final int level, final String key) {
        Map<String, Object> caps = userCaps;
        if (level != 1 && !sessionCaps.isEmpty()) {
            caps = sessionCaps;
        }

        Object ret = caps.get(key);
        if (ret instanceof List) {
            List<String> val = (List<String>) ret;
            // The stored list object is returned only when it is non-empty and starts with a
            // String. A missing, empty or non-string list gives a new empty list.
            if (!val.isEmpty() && val.get(0) instanceof String) {
                return val;
            }
        }
        return new ArrayList<>(0);
    }

    @Override
    public void updateSetting(final String binderId, final String password,
                              final boolean delete, final ResultCallback<Void> callback) {
        // An empty binder id is only logged, and the callback is not called.
        if (TextUtils.isEmpty(binderId)) {
            Log.w(LOG_TAG, "fetchSessionOwnerCap(), <sessionKey> cannot be empty!");
            return;
        }
        Log.i(LOG_TAG, "fetchSessionOwnerCap: useLocal={}", delete);

        // The session caps are replaced by an empty map, so reads fall back to the user caps.
        // Success is reported with no network request.
        if (delete) {
            sessionCaps = new HashMap<>();
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            // binderId travels as session_key in the body. The request's own session key is the
            // client's current one, and password is added only when non-empty.
            final ApiRequest req = new ApiRequest("GET_MEET_OWNER_USER_CAP");
            req.setRequestId(UUID.randomUUID().toString());
            req.setSessionKey(apiClient.getSessionKey());
            req.put("session_key", binderId);
            if (!TextUtils.isEmpty(password)) {
                req.put("password", password);
            }

            Log.i(LOG_TAG, "fetchSessionOwnerCap(), req={}", req);

            apiClient.send(req, new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response, final String originalRequestId) {
                    applyCaps(response, sessionCaps, callback);
                }
            });
        }
    }

    @Override
    public void refreshSettings(final ResultCallback<Void> callback) {
        // Fetches the current client from the factory on each refresh, before reading its session
        // key.
        apiClient = ClientFactory.getClient();
        final ApiRequest req = new ApiRequest("GET_USER_CAP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setSessionKey(apiClient.getSessionKey());

        Log.i(LOG_TAG, "fetchUserCap(), req={}", req);

        apiClient.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, final String originalRequestId) {
                applyCaps(response, userCaps, callback);
            }
        });
    }

    /**
     * On SUCCESS the callback gets onSuccess even if data or user_cap is missing, and then the map
     * is left unchanged. Fields present are overwritten and keys are never removed. Any other
     * status passes the error code and message to the callback.
     */
    protected void applyCaps(final ApiResponse response, final Map<String, Object> caps,
                               final ResultCallback<Void> callback) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            if (data != null) {
                ResponseData cap = data.getObject("user_cap");
                if (cap != null) {
                    caps.put("board_history_max", cap.getLong("board_history_max"));
                    caps.put("allow_meet_voip", cap.getBoolean("allow_meet_voip")?1L:0L);
                    caps.put("allow_meet_telephony", cap.getBoolean("allow_meet_telephony")?1L:0L);
                    caps.put("team_members_max", cap.getLong("team_members_max"));
                    caps.put("user_boards_max", cap.getLong("user_boards_max"));
                    caps.put("board_users_max", cap.getLong("board_users_max"));
                    caps.put("board_pages_max", cap.getLong("board_pages_max"));
                    caps.put("session_users_max", cap.getLong("session_users_max"));
                    caps.put("user_cloud_max", cap.getLong("user_cloud_max"));
                    caps.put("monthly_upload_max", cap.getLong("monthly_upload_max"));
                    caps.put("monthly_upload_current", cap.getLong("monthly_upload_current"));
                    caps.put("monthly_upload_time_left", cap.getLong("monthly_upload_time_left"));
                    caps.put("client_max_body_size", cap.getLong("client_max_body_size"));
                    caps.put("meet_duration_max", cap.getLong("meet_duration_max"));
                    caps.put("allow_meet_recording", cap.getBoolean("allow_meet_recording")?1L:0L);
                    caps.put("user_agent_max", cap.getLong("user_agent_max"));
                    caps.put("require_domain_suffix", cap.getBoolean("require_domain_suffix")?1L:0L);
                    caps.put("group_boards_max", cap.getLong("group_boards_max"));
                    caps.put("client_allowed_file_types", cap.getStringList("client_allowed_file_types"));
                }
            }

            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Calls updateSetting with delete false and no password, so it fetches the session caps from
     * the server rather than dropping them.
     */
    @Override
    public void deleteSetting(String binderId, ResultCallback<Void> callback) {
        updateSetting(binderId, null, false, callback);
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first loads this class, and class
     * initialization runs once, so the same instance is always returned.
     */
    private static class InstanceHolder {
        public static final SettingsStore INSTANCE = new UserCapRepository();
    }
}
