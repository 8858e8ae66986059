package app.binder.presenter;

/** Counts the binder presenters bound to a binder now (attachBinder starts, cleanup stops). */
final class PresenterTracker {
    private static int active;

    private PresenterTracker() {
    }

    static synchronized void start() {
        active++;
    }

    static synchronized void stop() {
        if (active > 0) active--;
    }
}
