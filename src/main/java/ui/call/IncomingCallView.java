/*
 * Callbacks for the ringing screen; only dismiss must be implemented, and every other method
 * defaults to doing nothing.
 */
package ui.call;

import app.mvp.BaseView;

public interface IncomingCallView extends BaseView {
    void dismiss();

    /** The ringing screen shows no busy state. */
    @Override
    default void showProgress() {
    }

    @Override
    default void hideProgress() {
    }

    default void onCallConnected() {
    }

    default void onCallEnded() {
    }

    default void showMessage(String message) {
    }
}
