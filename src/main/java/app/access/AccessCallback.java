package app.access;

/** Hears whether an access check passed. */
public interface AccessCallback {
    void onResult(boolean allowed);
}
