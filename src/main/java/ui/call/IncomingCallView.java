package ui.call;

import app.mvp.BaseView;

/**
 * The only thing the call screen adds to BaseView is closing itself.
 */
public interface IncomingCallView extends BaseView {
    void dismiss();
}
