/*
 * Posts bus event 231 when the call succeeds so subscribers can react; errors are ignored.
 */
package app.conversation

import app.meet.ResultCallback

import org.greenrobot.eventbus.EventBus

import event.BusEvent

class StepUpdateCallback : ResultCallback<Void?> {
   override fun onSuccess(response: Void?) {
      EventBus.getDefault().post(BusEvent(231))
   }

   override fun onError3(i: Int, message: String) {}
}
