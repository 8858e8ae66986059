package app.flow

import app.meet.WorkflowField
import app.model.Workflow
import app.util.DateTimeUtils
import java.util.Calendar

object FlowTemplates {

    /**
     * Build the list of [WorkflowField]s to attach to the new conversation,
     * populated from the incoming workflow's own field definitions.
     * Only the four auto-populated field types are included.
     *
     * @param workflow  The workflow whose fields are evaluated.
     * @param conversationTopic  The conversation title, used for "FlowConversationName" fields.
     */
    fun buildTemplateFields(workflow: Workflow?, conversationTopic: String): List<WorkflowField> {
        // Returns an empty list when workflow is null.
        val fields = mutableListOf<WorkflowField>()
        workflow?.let { w ->
            // Collect only the field types handled by the template engine.
            val relevant = w.fields.filter { f ->
                f.type == "FlowConversationName" ||
                        f.type == "FlowStartDate" ||
                        f.type == "StepTitle" ||
                        f.type == "StepDescription"
            }
            // filter keeps the original elements, so setting the values below also changes the
            // workflow's own field objects.
            fields.addAll(relevant)
            // Resolve each field's value from the workflow / conversation context.
            fields.forEach { field ->
                field.value = resolveTemplateValue(field.type, field.label, w, conversationTopic)
            }
        }
        return fields
    }

    private fun resolveTemplateValue(
        fieldType: String,
        fieldLabel: String,
        workflow: Workflow,
        conversationTopic: String
    ): String {
        return when (fieldType) {
            "FlowConversationName" -> conversationTopic
            "FlowStartDate" -> {
                val cal = Calendar.getInstance()
                // Uses the device's current date at call time, in yyyy-MM-dd form.
                DateTimeUtils.formatDateToString(cal.getTimeInMillis(), "yyyy-MM-dd")
            }
            "StepTitle" -> {
                // The first step, in step order, whose clientUuid appears in the label wins. No
                // match gives "".
                val matched = workflow.steps.firstOrNull { s -> fieldLabel.contains(s.clientUuid) }
                matched?.getTitle() ?: ""
            }
            "StepDescription" -> {
                val matched = workflow.steps.firstOrNull { s -> fieldLabel.contains(s.clientUuid) }
                matched?.getDescription() ?: ""
            }
            else -> ""
        }
    }
}
