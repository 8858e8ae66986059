package transaction

import app.model.UserBinder

/** A meet looked up by its id: its board (null when not loaded) and whether it was canceled. */
data class MeetWrapper(
    val binder: UserBinder? = null,
    val isMeetCanceled: Boolean = false
)
