/*
 * Retry action for BinderViewCallback's error dialog: clicking repeats the presenter's
 * onAvatarClick with the failed attempt's anchor view.
 */
package app.conversation;

import android.content.DialogInterface;

class BinderViewRetryListener implements DialogInterface.OnClickListener {
    final BinderViewCallback parent;

    BinderViewRetryListener(BinderViewCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.presenter.onAvatarClick(parent.anchorView);
    }
}
