package app.schedule

import app.meet.ResultCallback
import app.meet.UserScheduledWorkspacesInteractor
import app.model.UserBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Availability of people for a meeting request: the scheduled meets each takes part in. */
object ScheduledUsersLoader {
    /**
     * Loads the scheduled meets between startTime and endTime and hands back, for each user id in
     * order, the meets that user is a member of. timeZone names the meeting's zone (for display).
     */
    @JvmStatic
    fun fetchUsersInWindow(
        scope: CoroutineScope,
        userIds: List<String>,
        startTime: Long,
        endTime: Long,
        timeZone: String?,
        onSuccess: (List<ScheduledUser>) -> Unit,
        onError: (Int, String?) -> Unit
    ) {
        scope.launch {
            UserScheduledWorkspacesInteractor().retrieveScheduledWorkspacesList(startTime, endTime, null,
                object : ResultCallback<Collection<UserBinder>> {
                    override fun onSuccess(meets: Collection<UserBinder>?) {
                        val all = meets ?: emptyList()
                        onSuccess(userIds.map { id ->
                            ScheduledUser(id, all.filter { meet -> meet.members.any { it.userId == id } })
                        })
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        onError(errorCode, message)
                    }
                })
        }
    }
}
