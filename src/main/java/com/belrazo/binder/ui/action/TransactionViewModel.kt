package com.belrazo.binder.ui.action

import app.model.Transaction

/** An editor of a transaction that may start from a template (a form). */
abstract class TransactionViewModel : BaseActionViewModel() {

    /** The content-library template the action is made from, or null for a blank one. */
    @get:JvmName("templateTransaction")
    val actionTemplate: Transaction?
        get() = getContentLibraryTemplate()
}
