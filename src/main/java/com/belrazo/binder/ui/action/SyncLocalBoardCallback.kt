/*
 * Continues a commit after a local board sync. The returned template id is looked up as a binder
 * by name, a CREATE_ACTION_OBJ event is posted on the default EventBus, the room's object id is
 * replaced with the binder's board id, and the view model commits. A failed sync sets
 * commitStateEvents to FAILED and posts an ActionCommitError.
 */
package com.belrazo.binder.ui.action

import app.event.ActionObjectEvent
import app.meet.ResultCallback
import app.model.Room
import app.model.UserBinder
import app.meet.BinderService
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus

internal class SyncLocalBoardCallback(
    private val room: Room,
    private val viewModel: ActionViewModel<*>
) : ResultCallback<String> {
    companion object {
        private const val TAG = "ActionViewModel"
    }

    override fun onSuccess(templateId: String) {
        Log.d(TAG, "syncLocalBoard: success")
        val binderApi = BinderService.getInstance().binderApi
        binderApi.getBinderByName(templateId, object : ResultCallback<UserBinder> {
            override fun onSuccess(userBinder: UserBinder) {
                Log.i(TAG, "queryBinder: success==$userBinder")
                // The event is built before objectId is overwritten, so it carries the room's old
                // id, while the room afterwards holds the board id.
                val event = ActionObjectEvent(ActionObjectEvent.Type.CREATE_ACTION_OBJ, room.objectId, userBinder)
                EventBus.getDefault().post(event)
                room.objectId = userBinder.boardId
                viewModel.commit()
            }

            // A failed lookup sets the FAILED state and publishes the error detail. No commit runs.
            override fun onError3(errorCode: Int, message: String) {
                Log.e(TAG, "queryBinder: errorCode=$errorCode, message=$message")
                viewModel.commitStateEvents.value = CommitStatus.FAILED
                viewModel.errorEvents.value = ActionCommitError(errorCode, message)
            }
        })
    }

    override fun onError3(errorCode: Int, message: String) {
        Log.e(TAG, "syncLocalBoard: errorCode=$errorCode, message=$message")
        viewModel.commitStateEvents.value = CommitStatus.FAILED
        viewModel.errorEvents.value = ActionCommitError(errorCode, message)
    }
}
