package utils

import app.model.BinderTransaction
import app.model.Room
import app.model.WorkflowStep

/** How an action sits in its workflow (flow) binder. */
object WorkflowUtils {

    /** An action that is a step of a workflow. */
    @JvmStatic
    fun isWorkflowObject(transaction: BinderTransaction?): Boolean = transaction?.getWorkflowStep() != null

    /** A form step's submissions can be listed once the step has started (status 10 and over). */
    @JvmStatic
    fun canViewSubmissions(step: WorkflowStep?): Boolean = step != null && step.status >= 10 && !step.isDeleted

    /** The 1-based position of the action's step in its workflow, 0 for the workflow itself, -1 when none. */
    @JvmStatic
    fun getStepPosition(binder: Room?, transaction: BinderTransaction?): Int {
        val step = transaction?.getWorkflowStep() ?: return -1
        return step.orderNumber.toInt()
    }
}
