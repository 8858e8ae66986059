package members.ui

import android.view.View
import app.model.BinderMember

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
}
