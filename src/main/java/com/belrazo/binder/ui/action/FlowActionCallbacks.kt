package com.belrazo.binder.ui.action

import app.model.Transaction
import org.json.JSONObject

/** What an integration app's action header asks its screen to do. */
interface FlowActionCallbacks {
    /** Checks the integration app's connection (failure: disconnected). */
    fun checkConnection(onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit)

    /** Connects the integration app again. */
    fun reconnect()

    /** Runs the step's action in the integration app named by providerId. */
    fun doIntegrationAction(
        config: JSONObject, providerId: String?, step: Transaction.TransactionStep, action: Transaction.ApprovalAction
    )
}
