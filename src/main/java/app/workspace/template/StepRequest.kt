/*
 * Common base giving every step request an optional, overridable workflow step.
 */
package app.workspace.template

import app.model.WorkflowStep

abstract class StepRequest(open val step: WorkflowStep? = null)
