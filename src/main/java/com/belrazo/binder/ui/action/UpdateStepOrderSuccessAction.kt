/*
 * Success handler for milestone-based step reordering; invoking it only writes a debug log.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log

object UpdateStepOrderSuccessAction : () -> Unit {
    private const val TAG = "ActionViewModel"

    private fun onUpdateStepOrderSuccess() {
        Log.d(TAG, "updateStepOrderNumbers: success")
    }

    override fun invoke() {
        onUpdateStepOrderSuccess()
    }
}
