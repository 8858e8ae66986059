package server;

import android.text.TextUtils;

import app.config.FeatureFlags;

/** The service the app talks to: its base domain (the default portal when none is chosen). */
public final class ServerConfig {
    private static final ServerConfig INSTANCE = new ServerConfig();

    private ServerConfig() {
    }

    public static ServerConfig getInstance() {
        return INSTANCE;
    }

    public String getDomain() {
        return getBaseDomain();
    }

    public String getBaseDomain() {
        String domain = FeatureFlags.defaultDomain();
        return TextUtils.isEmpty(domain) ? FeatureFlags.domain() : domain;
    }

    /** The host the app's web pages (forms ...) are served from. */
    public static String getServerHost() {
        return getInstance().getBaseDomain();
    }
}
