package com.belrazo.binder.ui.action

/**
 * The error a view model posts when creating, editing or committing an action fails.
 */
data class ActionCommitError(override val errorCode: Int, override val message: String?) : ActionError
