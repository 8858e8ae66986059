/*
 * Retry action for RemoveMemberCallback's error dialog: clicking calls the presenter's
 * removeMember again with the member that failed.
 */
package app.conversation;

import android.content.DialogInterface;

class RemoveMemberRetryListener implements DialogInterface.OnClickListener {
    final RemoveMemberCallback parent;

    RemoveMemberRetryListener(RemoveMemberCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.settingsPresenter.removeMember(parent.member);
    }
}
