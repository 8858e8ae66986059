package app.meet

/** One field of a workflow template (type such as "StepTitle", label), with the value it is given. */
class WorkflowField(val type: String, val label: String, var value: String? = null)
