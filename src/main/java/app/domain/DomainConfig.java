package app.domain;

import android.content.Context;

import com.talmelor.summitven.R;

import app.util.Preferences;
import base.ApplicationProvider;

/**
 * The app's default domain: the service address this build signs in to unless a portal was
 * chosen. A portal created or picked on this device ("key_pref_app_base_domain") takes its place.
 */
public final class DomainConfig {
    private static final DomainConfig INSTANCE = new DomainConfig();
    private static final String KEY_BASE_DOMAIN = "key_pref_app_base_domain";

    private DomainConfig() {
    }

    public static DomainConfig getInstance() {
        return INSTANCE;
    }

    public String getDomain() {
        Context ctx = ApplicationProvider.getContext();
        return (String) Preferences.get(ctx, KEY_BASE_DOMAIN, ctx.getString(R.string.moxo_base_domain));
    }

    public void setDomain(String domain) {
        Preferences.put(ApplicationProvider.getContext(), KEY_BASE_DOMAIN, domain);
    }
}
