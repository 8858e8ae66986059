/*
 * Holds one role with its member count, as shown by MemberItemViewHolder.
 */
package members.ui

import app.model.WorkflowRole

data class RoleItemData(val role: WorkflowRole, val count: Int)
