package app.model

object MilestoneSteps {
    /** The milestone as a step of the same ordering, marked as a milestone. */
    @JvmStatic
    fun toWorkflowStep(milestone: WorkflowMilestone): WorkflowStep =
        milestone.toWorkflowStep().apply { put("is_milestone", true) }
}
