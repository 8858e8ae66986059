/*
 * File request for a workflow step with an optional file name and an upload flag; equality,
 * hashing and toString use only the step.
 */
package app.workspace.template

import app.model.WorkflowStep

data class LocalFileRequest(
    override val step: WorkflowStep? = null,
    val fileName: String? = null,
    val isUploaded: Boolean = false

) : StepRequest() {


    /**
     * True when the trimmed name differs from the step name, including when exactly one of them is
     * null.
     */
    fun isNameChanged(): Boolean {
        return fileName?.trim() != step?.stepName
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocalFileRequest) return false

        if (step != other.step) return false

        return true
    }

    override fun hashCode(): Int {
        return step.hashCode()
    }

    override fun toString(): String {
        return "LocalFileRequest(step=$step)"
    }
}
