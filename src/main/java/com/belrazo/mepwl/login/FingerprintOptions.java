package com.belrazo.mepwl.login;

/** How a fingerprint sign-in is asked for: at once, whether it may fall back, and for which account. */
public class FingerprintOptions {
    public final boolean immediate;
    public final boolean allowFallback;
    public final String account;

    public FingerprintOptions(boolean immediate, boolean allowFallback, String account) {
        this.immediate = immediate;
        this.allowFallback = allowFallback;
        this.account = account;
    }
}
