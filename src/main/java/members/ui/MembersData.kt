/*
 * Holds the assignee and viewer member lists, each with a display count; the accessors return
 * those same lists under assigned and unassigned names.
 */
package members.ui

import app.model.BinderMember

data class MembersData(
    val assigneeUsers: List<BinderMember>,
    val assigneeDisplayCount: Int,
    val viewerUsers: List<BinderMember>,
    val viewerDisplayCount: Int
) {
    fun getAssignedMembers(): List<BinderMember> = assigneeUsers

    fun getUnassignedMembers(): List<BinderMember> = viewerUsers
}
