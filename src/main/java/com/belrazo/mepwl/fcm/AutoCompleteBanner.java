package com.belrazo.mepwl.fcm;

/** The in-app banner of a ringing meet (kept by FeatureFlags while shown). */
public interface AutoCompleteBanner {
    /** Takes down the banner of that meet, if it is the one shown. */
    void dismiss(int meetId);
}
