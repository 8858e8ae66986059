package utils

import app.model.BinderTransaction
import event.ActionEvent
import org.greenrobot.eventbus.EventBus

/** What follows the steps of a meeting request. */
object MeetRequestUtils {

    /** The request's meeting is scheduled: the screens showing the request reload it. */
    @JvmStatic
    fun onMeetScheduled(transaction: BinderTransaction) {
        EventBus.getDefault().post(ActionEvent(transaction, 221))
    }
}
