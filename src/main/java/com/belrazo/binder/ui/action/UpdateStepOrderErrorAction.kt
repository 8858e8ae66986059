/*
 * Error handler that AddFlowStepCallback passes when it reorders from a milestone; invoking it
 * only logs the code and message.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log

object UpdateStepOrderErrorAction : (Int, String) -> Unit {
    private const val TAG = "ActionViewModel"

    private fun onUpdateStepOrderError(errorCode: Int, message: String) {
        Log.e(TAG, "updateStepOrderNumbers: errorCode=$errorCode, message=$message")
    }

    override fun invoke(errorCode: Int, message: String) {
        onUpdateStepOrderError(errorCode, message)
    }
}
