/*
 * Callback contract with one method each for batches of owner, editor and viewer workflow steps.
 */
package app.meet

import app.model.WorkflowStep

interface BinderRoleCallback {
    fun onOwnersAdded(steps: List<WorkflowStep>)
    fun onEditorsAdded(steps: List<WorkflowStep>)
    fun onViewersAdded(steps: List<WorkflowStep>)
}
