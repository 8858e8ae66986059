/*
 * Error handler for reordering the steps after a newly added one; invoking it only logs the code
 * and message, changing no state.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log

object UpdateSubsequentOrdersErrorAction : (Int, String) -> Unit {
    private const val TAG = "ActionViewModel"

    private fun onUpdateSubsequentOrdersError(errorCode: Int, message: String) {
        Log.e(TAG, "updateSubsequentOrders: errorCode=$errorCode, message=$message")
    }

    override fun invoke(errorCode: Int, message: String) {
        onUpdateSubsequentOrdersError(errorCode, message)
    }
}
