package com.belrazo.binder.ui.action

import app.flow2.ApprovalStepData
import app.model.Transaction
import df.AssigneeOrder
import org.json.JSONArray

/** Builds an action's steps from its assignees. */
object ActionSteps {

    /**
     * Rebuilds actionData.steps: one step per assignee that has a user, in list order, each given
     * its buttons by addActions. Sequential steps are ordered 100, 200 ...; parallel ones all get
     * 100 and share one new step group.
     */
    @JvmStatic
    fun generateSteps(viewModel: BaseActionViewModel, addActions: (MutableList<Transaction.ApprovalAction>) -> Unit) {
        val data = viewModel.getActionData()
        data.steps.clear()
        val users = viewModel.getAssignees().mapNotNull { it.assignee }
        val parallel = data.signingOrder == AssigneeOrder.PARALLEL && users.size > 1
        val group = if (parallel) createStepGroup(viewModel, "Assignee Group") else null
        for ((i, user) in users.withIndex()) {
            val step = ApprovalStepData()
            step.assignee = viewModel.convertToWorkflowRole(user)
            step.orderNumber = if (parallel) 100 else (i + 1) * 100
            step.stepGroupId = group?.groupId
            addActions(step.actions)
            data.steps.add(step)
        }
        data.stepGroups = group?.let { JSONArray().put(it.json) }
    }
}
