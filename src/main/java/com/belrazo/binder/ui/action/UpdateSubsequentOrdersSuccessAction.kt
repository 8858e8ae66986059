/*
 * Success handler for reordering the steps after a newly added one; invoking it only writes a
 * debug log.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log

object UpdateSubsequentOrdersSuccessAction : () -> Unit {
    private const val TAG = "ActionViewModel"

    private fun onUpdateSubsequentOrdersSuccess() {
        Log.d(TAG, "updateSubsequentOrders: success")
    }

    override fun invoke() {
        onUpdateSubsequentOrdersSuccess()
    }
}
