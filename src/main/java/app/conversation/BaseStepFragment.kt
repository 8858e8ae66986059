package app.conversation

import android.os.Bundle
import android.widget.Toast
import app.config.StringRes
import app.model.Participant
import app.model.User
import app.model.WorkflowStep

/**
 * The steps of a flow being set up: whom each step names, and a check that every step names
 * someone before the flow is made.
 */
abstract class BaseStepFragment : WorkflowStepsFragment() {
    open val inPreviewMode: Boolean
        get() = arguments?.getBoolean("in_preview_mode") == true

    open fun canAddUsers(): Boolean = !inPreviewMode

    /** What an opened step is given; by default whether steps can still be edited. */
    open fun prepareArgs(step: WorkflowStep, args: Bundle?) {
        args?.putBoolean("arg_add_step_mode", canAddUsers())
    }

    open fun getStepParticipants(step: WorkflowStep): List<Participant> = step.getPendingAssignees()

    override fun addPreviewArguments(step: WorkflowStep, arguments: Bundle?) = prepareArgs(step, arguments)

    override fun getStepUsers(step: WorkflowStep): List<User> = getStepParticipants(step).filterIsInstance<User>()

    /** True when every step names someone; otherwise says which steps don't. */
    fun validateSteps(): Boolean {
        val open = steps.filter { getStepParticipants(it).isEmpty() }
        refreshRows()
        if (open.isNotEmpty() && context != null) {
            val names = open.joinToString(", ") { it.getTitle().ifEmpty { it.stepName } }
            Toast.makeText(requireContext(), getString(StringRes.flow_steps_unassigned, names), Toast.LENGTH_LONG).show()
        }
        return open.isEmpty()
    }
}
