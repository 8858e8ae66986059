package com.belrazo.binder.ui.integration

import app.model.Transaction
import com.belrazo.binder.ui.action.ActionSteps
import com.belrazo.binder.ui.action.BaseActionViewModel
import org.json.JSONObject

/**
 * The editor of an integration action (type 78): an action that the assignees complete in an
 * integrated app, named by its app id (binderName, set by the new-action screen from the
 * "integration_service" extra). Each assignee gets one step with a single Done button, in the
 * signing order chosen (ActionSteps).
 */
open class IntegrationViewModel : BaseActionViewModel() {

    /** The integrated app the action runs in (its app id). */
    open val integrationService: String?
        get() = binderName

    init {
        flowConfig.type = 78
        flowConfig.actionType = 78
    }

    override fun prepareAction() {
        flowConfig.subType = integrationService
        // The details screen runs the action from its integration config (Transaction.getIntegrationConfig).
        flowConfig.customData = JSONObject()
            .put("integration", JSONObject().put("app_id", integrationService).put("inputs", "")).toString()
        ActionSteps.generateSteps(this) { it.add(doneAction()) }
    }

    /** The button each assignee presses once the work is done in the integrated app. */
    protected open fun doneAction(): Transaction.ApprovalAction =
        Transaction.ApprovalAction("1", "branding", "Done", "", "", false, false, false, "ACTION_TYPE_DONE")
}
