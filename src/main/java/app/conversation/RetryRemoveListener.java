/*
 * Retries a failed removeUser: any dialog button calls the presenter's addMember with the same
 * member. It is only built where that presenter is set.
 */
package app.conversation;

import android.content.DialogInterface;

class RetryRemoveListener implements DialogInterface.OnClickListener {
    final RemoveMemberCallback callback;

    RetryRemoveListener(RemoveMemberCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.presenter.addMember(callback.member);
    }
}
