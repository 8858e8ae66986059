/*
 * Does nothing on success; on error it passes the error code to this1.showRetry with a click
 * listener that calls this1.onMember again for the same member.
 */
package members.ui

import android.content.DialogInterface
import app.model.BinderMember
import app.meet.ResultCallback

class MemberCallback(val this1: MemberActionListener, val member: BinderMember) :
    ResultCallback<Void?> {
    override fun onSuccess(result: Void?) {
    }

    override fun onError(errorCode: Int, errMsg: String?) {
        this1.showRetry(errorCode, DialogInterface.OnClickListener { _, _ ->
            this1.onMember(
                member
            )
        })
    }
}
