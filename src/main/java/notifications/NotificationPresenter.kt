/*
 * Declares what the notifications screen asks of its presenter: it acts on a UserNotification by
 * dismissing it, marking it read or performing its action, and looks up the user relation, meet or
 * team behind it.
 */
package notifications

import app.model.Item
import app.model.Team
import app.model.UserBinder
import app.model.UserNotification
import app.model.UserRelation
import app.mvp.Presenter
import kotlinx.coroutines.CoroutineScope

interface NotificationPresenter : Presenter<NotificationView, Nothing> {
    override fun release()
    fun onReady(result: Void?)
    fun onStop()
    fun confirmAction()
    fun dismiss(userNotification: UserNotification)
    fun findMeet(relation: UserRelation): UserBinder?
    fun markAsRead(userNotification: UserNotification)
    fun findRelation(userId: String): UserRelation?
    fun performAction(item: Item?, userNotification: UserNotification)
    fun getTeam(userNotification: UserNotification, scope: CoroutineScope): Team?
}
