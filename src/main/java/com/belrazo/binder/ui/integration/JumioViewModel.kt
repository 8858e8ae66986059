package com.belrazo.binder.ui.integration

import app.model.Transaction

/**
 * The editor of a Jumio identity verification (type 78, integration "Jumio"): each assignee
 * verifies their identity through Jumio, which completes their step.
 */
class JumioViewModel : IntegrationViewModel() {

    override val integrationService: String
        get() = SERVICE

    override fun doneAction(): Transaction.ApprovalAction =
        Transaction.ApprovalAction("1", "branding", "Verify", "", "", false, false, false, "ACTION_TYPE_VERIFY")

    companion object {
        const val SERVICE = "Jumio"
    }
}
