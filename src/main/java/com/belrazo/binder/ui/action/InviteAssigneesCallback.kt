/*
 * Bridges the callback-based assignee invite to a coroutine. Success resumes the waiting
 * continuation with true, and any error is logged and resumes it with false instead of throwing.
 */
package com.belrazo.binder.ui.action

import app.meet.ResultCallback
import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class InviteAssigneesCallback(
    private val continuation: Continuation<Boolean>
) : ResultCallback<Void> {
    override fun onSuccess(v: Void?) {
        Log.d("ActionViewModel", "inviteAssignees: success")
        continuation.resume(true)
    }

    override fun onError3(errorCode: Int, message: String?) {
        Log.e("ActionViewModel", "inviteAssignees: errorCode=$errorCode, message=$message")
        continuation.resume(false)
    }
}
