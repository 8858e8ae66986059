/*
 * Callback that discards the outcome, used where the sync-time update needs no reply.
 */
package app.conversation

import app.meet.ResultCallback

class NoOpResultCallback : ResultCallback<Void?> {
   override fun onSuccess(response: Void?) {}
   override fun onError3(i: Int, message: String?) {}
}
