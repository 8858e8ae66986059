/*
 * Declares what the notifications presenter can ask of its screen: setting, appending, removing or
 * clearing the shown list, opening a flow or meet, and showing confirm, dismiss, action or
 * unavailable dialogs, with isStarter choosing the dialog's wording.
 */
package notifications

import app.model.Flow
import app.model.Item
import app.model.UserBinder
import app.model.UserNotification
import app.mvp.BaseView

interface NotificationView : BaseView {
    fun showUser(flow: Flow?)
    fun openMeet(meet: UserBinder)
    fun setNotifications(userNotifications: List<UserNotification>)
    fun showConfirmDialog(isStarter: Boolean)
    fun appendNotifications(userNotifications: List<UserNotification>)
    fun clearNotifications(userNotifications: List<UserNotification>)
    fun removeNotifications(userNotifications: List<UserNotification>)
    fun showUnavailableDialog(userNotification: UserNotification)
    fun showDismissDialog(userNotification: UserNotification, isStarter: Boolean)
    fun showActionDialog(item: Item?, userNotification: UserNotification, isStarter: Boolean)
}
