package com.belrazo.binder.ui.common;

import app.config.AppServices;
import app.util.Preferences;

/** The app's saved settings that outlive a session (the referral code a new portal was made with). */
public final class PreferenceUtil {
    private static final PreferenceUtil INSTANCE = new PreferenceUtil();
    private static final String KEY_REFERRAL_CODE = "referral_code";

    public static PreferenceUtil getInstance() {
        return INSTANCE;
    }

    /** A saved yes/no setting (a tip already shown ...). */
    public static boolean getBoolean(String key, boolean defaultValue) {
        return Preferences.getBoolean(AppServices.getContext(), key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        Preferences.putBoolean(AppServices.getContext(), key, value);
    }

    public void saveReferralCode(String code) {
        Preferences.putString(AppServices.getContext(), KEY_REFERRAL_CODE, code);
    }

    public String getReferralCode() {
        return (String) Preferences.get(AppServices.getContext(), KEY_REFERRAL_CODE, "");
    }
}
