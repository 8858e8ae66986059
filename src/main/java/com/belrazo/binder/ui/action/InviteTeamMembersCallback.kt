/*
 * Resumes a suspended team-member invite with true on success and false on error. A continuation
 * can be resumed only once, so exactly one of these methods may fire per instance.
 */
package com.belrazo.binder.ui.action

import app.meet.ResultCallback
import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class InviteTeamMembersCallback(
    private val continuation: Continuation<Boolean>
) : ResultCallback<Void> {
    override fun onSuccess(v: Void?) {
        Log.d("ActionViewModel", "inviteTeamMembersAsIndividual: success")
        continuation.resume(true)
    }

    override fun onError3(errorCode: Int, message: String?) {
        Log.e("ActionViewModel", "inviteTeamMembersAsIndividual: errorCode=$errorCode, message=$message")
        continuation.resume(false)
    }
}
