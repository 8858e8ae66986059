/*
 * Bridges view-token generation to a suspended coroutine. Success resumes it with the token, while
 * an error is logged at debug level and resumes it with null, so null means no token was produced.
 */
package com.belrazo.binder.ui.action

import app.meet.ResultCallback
import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ViewTokenCallback(
    private val continuation: Continuation<String?>
) : ResultCallback<String> {
    override fun onSuccess(viewToken: String) {
        Log.d(TAG, "generateViewToken: success")
        continuation.resume(viewToken)
    }

    override fun onError3(errorCode: Int, message: String) {
        Log.d(TAG, "generateViewToken: errorCode=$errorCode, message=$message")
        continuation.resume(null)
    }

    companion object {
        private const val TAG = "ActionViewModel"
    }
}
