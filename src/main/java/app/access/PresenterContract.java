package app.access;

/** A presenter that checks content against an access level before sending it. */
public interface PresenterContract {
    void checkPermission(AccessLevel level, AccessCallback callback);
}
