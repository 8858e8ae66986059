/*
 * Retry action for MarkViewCallback's error dialog: clicking repeats the presenter's addHeaderView
 * with the failed attempt's anchor view.
 */
package app.conversation;

import android.content.DialogInterface;

class MarkViewRetryListener implements DialogInterface.OnClickListener {
    final MarkViewCallback parent;

    MarkViewRetryListener(MarkViewCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.presenter.addHeaderView(parent.anchorView);
    }
}
