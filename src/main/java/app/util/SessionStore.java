package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import base.ApplicationProvider;

/**
 * The session tokens of the accounts signed in on this device, kept across launches. A token is
 * saved when a sign-in succeeds and cleared on logout or when its session expires; the launcher
 * routes to the landing screen while any is kept.
 */
public final class SessionStore {
    private static final String PREFS = "session_store";
    private static final String KEY_TOKENS = "tokens";

    private SessionStore() {
    }

    private static SharedPreferences prefs() {
        return ApplicationProvider.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean hasSession(String token) {
        return !TextUtils.isEmpty(token) && prefs().getStringSet(KEY_TOKENS, new HashSet<>()).contains(token);
    }

    public static void clearSession(String token) {
        Set<String> tokens = new HashSet<>(prefs().getStringSet(KEY_TOKENS, new HashSet<>()));
        if (tokens.remove(token)) {
            prefs().edit().putStringSet(KEY_TOKENS, tokens).apply();
        }
    }

    public static void clearAllSessions() {
        prefs().edit().remove(KEY_TOKENS).apply();
    }
}
