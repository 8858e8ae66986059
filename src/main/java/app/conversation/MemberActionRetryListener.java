/*
 * Retry action for MemberActionCallback's error dialog: clicking calls the presenter's addMember
 * again with the member that failed.
 */
package app.conversation;

import android.content.DialogInterface;

class MemberActionRetryListener implements DialogInterface.OnClickListener {
    final MemberActionCallback parent;

    MemberActionRetryListener(MemberActionCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.presenter.addMember(parent.member);
    }
}
