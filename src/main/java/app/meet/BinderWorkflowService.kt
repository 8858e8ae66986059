/*
 * Service contract around one workflow. init attaches the workflow with optional role and item
 * callbacks, and close releases it. Completion listeners are added and removed, and the step, user
 * and role calls report asynchronously through optional ResultCallbacks.
 */
package app.meet

import app.model.Workflow
import app.model.WorkflowStep

interface BinderWorkflowService {

    fun init(workflow: Workflow?, roleCb: BinderRoleCallback? = null, itemsCb: WorkflowItemsCallback? = null)
    /**
     * Unless overridden, bind forwards to init with both callbacks left null, so no role or item
     * callback is attached.
     */
    fun bind(workflow: Workflow?) = init(workflow)
    fun close()

    fun addListener(l: WorkflowCompletionListener)
    fun removeListener(l: WorkflowCompletionListener)

    fun createStep(binderStep: WorkflowStep, newData: NewWorkflowStepData, c: ResultCallback<Void?>?)
    fun fetchBinders(c: ResultCallback<List<WorkflowStep>>?)
    fun loadBinderInfo(step: WorkflowStep, c: ResultCallback<Void?>?)
    fun assignRoles(stepToRoles: Map<String, String>, c: ResultCallback<Void?>? = null)
    fun fetchUsers(userIds: List<String>, c: ResultCallback<Void?>?)
}
