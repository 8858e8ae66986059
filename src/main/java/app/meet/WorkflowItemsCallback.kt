/*
 * Callback contract that receives mutable lists of milestones that were saved, updated or deleted.
 */
package app.meet

import app.model.WorkflowMilestone

interface WorkflowItemsCallback {
    fun onItemsSaved(items: MutableList<WorkflowMilestone>)
    fun onItemsUpdated(items: MutableList<WorkflowMilestone>)
    fun onItemsDeleted(items: MutableList<WorkflowMilestone>)
}
