/*
 * Retries a failed block: any dialog button calls removeMember again with the stored presenter and
 * member, which shows progress anew.
 */
package app.conversation;

import android.content.DialogInterface;

class RetryAddMemberListener implements DialogInterface.OnClickListener {
    final AddMemberCallback callback;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.presenter.removeMember(callback.member);
    }

    RetryAddMemberListener(AddMemberCallback callback) {
        this.callback = callback;
    }
}
