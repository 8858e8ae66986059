/*
 * Retry action for ViewActionCallback's error dialog: clicking reruns the presenter's
 * onAvatarClick with the failed attempt's anchor view.
 */
package app.conversation;

import android.content.DialogInterface;

class ViewActionRetryListener implements DialogInterface.OnClickListener {
    final ViewActionCallback parent;

    ViewActionRetryListener(ViewActionCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.presenter.onAvatarClick(parent.anchorView);
    }
}
