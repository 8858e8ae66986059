package meet;

import app.meet.SessionController;

/** Load state of the signed-in user's session, and a listener also told when that load runs and ends. */
public interface SessionInteractor {
    enum LoadState { LOADING, LOAD_COMPLETE }

    interface SessionListener extends SessionController.SessionListener {
        void onUserLoading();

        void onUserLoadCompleted();

        @Override
        default void onReconnecting() {
        }

        @Override
        default void onStopped() {
        }
    }
}
