package com.belrazo.mepwl.login;

/** The sign-in pages' name for SsoLoginResultHandler. */
public interface SsoResultHandler extends SsoLoginResultHandler {
}
