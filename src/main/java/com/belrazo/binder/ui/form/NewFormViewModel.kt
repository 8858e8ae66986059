/*
 * Builds the single approval step that a new form request sends. The step is either copied from
 * the first step of a chosen template or created as a default fill-form button.
 */
package com.belrazo.binder.ui.form

import com.belrazo.binder.ui.action.BaseActionViewModel
import com.belrazo.util.Log
import app.flow2.ApprovalStepData
import app.model.Transaction

class NewFormViewModel : BaseActionViewModel() {

    init {
        actionData.limit = 50
    }

    override fun prepareAction() {
        Log.d(TAG, "generateSteps: ")
        // Clearing first keeps exactly one step in actionData.steps however often prepareAction
        // runs.
        actionData.steps.clear()
        // assignees must not be empty, because its first entry is read without a check.
        val step = ApprovalStepData()
        // use the first user as assignee
        step.assigneeId = assignees[0].id
        if (actionTemplate != null) {
            val originalSteps: List<Transaction.BinderStep> = actionTemplate!!.steps
            if(originalSteps.isNotEmpty()) {
                Log.d(TAG, "generateSteps: create form from template")
                val binderStep = originalSteps[0]
                step.apply {
                    approvalCount = binderStep.approvalCount
                    var name = binderStep.typeName
                    // Only button and checkbox map to types 0 and 10; any other type name leaves
                    // type at the step's default.
                    when (name) {
                        "button" -> {
                            type = 0
                        }
                        "checkbox" -> {
                            type = 10
                        }
                    }
                    actions.addAll(binderStep.actions)
                }
            } else {
                addDefaultStep(step)
            }
        } else {
            addDefaultStep(step)
        }
        actionData.steps.add(step)
        // Without a template, binderId becomes empty and card becomes null.
        actionData.binderId = actionTemplate?.binderId ?: ""
        actionData.card = actionTemplate?.card
    }

    /**
     * Used both when no template is set and when the template has no steps.
     */
    private fun addDefaultStep(step: ApprovalStepData) {
        Log.d(TAG, "newForm: ")
        step.apply {
            approvalCount = 100
            type = 0
            actions.add(
                Transaction.ApprovalAction(
                "Button1", "branding", "Fill Out Form",
                "this is payload field", "Fill Out Form",
                false, false, false, "ACTION_TYPE_FILL_FORM"))
        }
    }

    companion object {
        private const val TAG = "NewFormViewModel"
    }
}
