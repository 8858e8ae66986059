package util

import app.model.Room

/** Whether what is shown in a binder may be shared out of it: its creator always, others unless the binder is locked or private. */
class SharePermission(private val room: Room, private val isCreator: Boolean) {
    fun canShare(): Boolean = isCreator || (!room.isLocked && !room.isPrivate)
}
