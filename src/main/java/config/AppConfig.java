package config;

import android.content.Context;
import android.content.res.Resources;

import app.config.FeatureFlags;
import app.config.StringRes;
import app.meet.SessionManager;
import base.ApplicationProvider;
import sdk.BoolRes;

/**
 * The app build's configuration: its mode (client app or internal app), switches read from
 * bool resources, the SSO target prefix and an optional HTTP proxy.
 */
public final class AppConfig {

    /** An HTTP proxy and its credentials (name and pass may be empty). */
    public static final class ProxyConfig {
        public final String proxy;
        public final int port;
        public final String name;
        public final String pass;

        public ProxyConfig(String proxy, int port, String name, String pass) {
            this.proxy = proxy;
            this.port = port;
            this.name = name;
            this.pass = pass;
        }
    }

    private static final AppConfig INSTANCE = new AppConfig();

    private volatile ProxyConfig proxyConfig;

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    /** The bool resource boolResId, with FeatureFlags' run-time overrides. */
    public boolean getBoolean(int boolResId) {
        return FeatureFlags.getInstance().isEnabled(boolResId);
    }

    public ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    /** True for the client (customer-facing) build, false for the internal users' build. */
    public static boolean isClientMode() {
        return INSTANCE.getBoolean(BoolRes.app_client_mode);
    }

    public static boolean isDownloadEnabled() {
        return INSTANCE.getBoolean(BoolRes.app_download_enabled);
    }

    public boolean isTelephonyEnabled() {
        return FeatureFlags.isTelephonyEnabled();
    }

    public static boolean isReminderHidden() {
        return INSTANCE.getBoolean(BoolRes.app_reminder_hidden);
    }

    /** What an SSO return URL starts with, before the portal domain. */
    public static String getSsoTargetPrefix() {
        Context context = ApplicationProvider.getContext();
        if (context == null) {
            return "https://";
        }
        try {
            return context.getString(StringRes.sso_target_prefix);
        } catch (Resources.NotFoundException e) {
            return "https://";
        }
    }

    /** The settings a call is started with: VoIP allowed, and the user's org. */
    public static final class Settings {
        public boolean isVoipEnabled() {
            return MeetFeatures.isVoipEnabled();
        }

        public String getOrgId() {
            return SessionManager.getInstance().getOrgId();
        }
    }

    private final Settings settings = new Settings();

    public Settings getSettings() {
        return settings;
    }
}
