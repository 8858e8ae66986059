package com.belrazo.binder.ui.action

import app.model.Transaction
import df.AssigneeOption
import java.util.UUID

/**
 * The completion type of the editor's step group, from its assignee option: 10 when anyone may
 * complete, 20 for a majority, 30 for all assignees.
 */
fun completionTypeOf(viewModel: ActionViewModel<*>): Int = when (viewModel.getActionData().assigneeOptions) {
    AssigneeOption.ANYONE -> 10
    AssigneeOption.MAJORITY -> 20
    else -> 30
}

/** A new step group for the editor's parallel assignees, with a fresh id. */
fun createStepGroup(viewModel: ActionViewModel<*>, name: String): Transaction.StepGroup =
    Transaction.StepGroup(UUID.randomUUID().toString(), name, completionTypeOf(viewModel))
