/*
 * Callbacks for role changes: remove, change and reset.
 */
package members.ui

import app.model.WorkflowRole

interface RoleActionListener {
    fun onRemoveRole(role: WorkflowRole)
    fun onChangeRole(role: WorkflowRole)
    fun onReset()
}
