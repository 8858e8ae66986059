package com.belrazo.binder.ui.action

import app.model.Transaction
import org.json.JSONObject

/**
 * The integration-app side of the action details screen: a step's action is committed through
 * the app's service, and a failed commit is retried with the pending token.
 */
interface ActionFlowCallback : FlowActionCallbacks {
    fun commitFlow(customData: JSONObject, appName: String?, step: Transaction.TransactionStep, action: Transaction.ApprovalAction)

    fun retryCommit(onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit)

    /** Signs in to the integration app again. */
    fun cancelCommit()

    override fun checkConnection(onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit) = retryCommit(onSuccess, onFailure)

    override fun doIntegrationAction(
        config: JSONObject, providerId: String?, step: Transaction.TransactionStep, action: Transaction.ApprovalAction
    ) = commitFlow(config, providerId, step, action)
}
