/*
 * Wraps a workflow step with a checked flag; equality, hashing and toString use only the step, so
 * entries for the same step match regardless of isChecked.
 */
package app.workspace.template

import app.model.WorkflowStep

data class LocalCheckableStep(
    override val step: WorkflowStep,
    val isChecked: Boolean = false
) : StepRequest() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocalCheckableStep) return false

        if (step != other.step) return false

        return true
    }

    override fun hashCode(): Int {
        return step.hashCode()
    }

    override fun toString(): String {
        return "LocalCheckableStep(step=$step)"
    }
}
