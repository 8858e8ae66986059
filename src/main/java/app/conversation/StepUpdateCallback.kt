package app.conversation

import app.meet.ResultCallback

import kq.c_2

import event.BusEvent

/**
 * Success posts a bus event. Errors are silently dropped.
 */
class StepUpdateCallback : ResultCallback<Void?> {
   override fun onSuccess(response: Void?) {
      c_2.c().j(BusEvent(231))
   }

   override fun onError3(i: Int, message: String) {}
}
