package members.ui

import android.content.DialogInterface
import android.view.View
import app.config.StringRes
import app.core.AppContext
import app.model.BinderMember
import androidx.appcompat.app.AlertDialog

/**
 * Callbacks for row clicks and for changes to one binder member.
 */
interface MemberActionListener {

    fun onItemClick(view: View)

    fun onMemberAdded(member: BinderMember)

    fun onMemberRemoved(member: BinderMember)

    fun onMemberUpdated(member: BinderMember)

    fun onMemberStatusChanged(member: BinderMember)

    fun onMemberRoleChanged(member: BinderMember)

    /** Offers to try a failed change again; onRetry runs when the user confirms. */
    fun showRetry(errorCode: Int, onRetry: DialogInterface.OnClickListener) {
        val activity = AppContext.getCurrentActivity() ?: return
        AlertDialog.Builder(activity)
            .setTitle(StringRes.dlg_error_title)
            .setMessage(StringRes.dlg_general_error)
            .setPositiveButton(StringRes.retry, onRetry)
            .setNegativeButton(StringRes.cancel, null)
            .show()
    }

    /** Runs the member's change again. */
    fun onMember(member: BinderMember) = onMemberUpdated(member)

    /** Sends a failed invitation to the member again. */
    fun retryMember(member: BinderMember) = onMemberAdded(member)
}
