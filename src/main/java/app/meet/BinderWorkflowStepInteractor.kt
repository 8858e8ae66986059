/*
 * Contract to attach a workflow step and listener, subscribe to its activities, then stop.
 */
package app.meet

import app.model.Feed
import app.model.WorkflowStep

interface BinderWorkflowStepInteractor {
    fun attach(binder: WorkflowStep?, callback: ActivityFeedListener)
    fun subscribeActivities(c: ResultCallback<List<Feed>>?)
    fun stop()
}
