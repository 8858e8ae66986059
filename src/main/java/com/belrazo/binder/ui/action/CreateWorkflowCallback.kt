/*
 * Bridges workflow creation to a suspended coroutine. Success resumes it with the created
 * Workflow, while an error is logged and resumes it with null, so callers must treat null as
 * failure.
 */
package com.belrazo.binder.ui.action

import app.meet.ResultCallback
import app.model.Workflow
import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class CreateWorkflowCallback(
    private val continuation: Continuation<Workflow?>
) : ResultCallback<Workflow> {
    override fun onSuccess(result: Workflow) {
        continuation.resume(result)
    }

    override fun onError3(errorCode: Int, message: String) {
        Log.d(TAG, "createWorkflow: errorCode=$errorCode, message=$message")
        continuation.resume(null)
    }

    companion object {
        private const val TAG = "ActionViewModel"
    }
}
