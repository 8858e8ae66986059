/*
 * Callback for the archive-state change that ignores both success and errors.
 */
package app.conversation

import app.meet.ResultCallback

class ArchiveResultCallback : ResultCallback<Void?> {
   override fun onSuccess(response: Void?) {}
   override fun onError3(i: Int, message: String) {}
}
