/*
 * Receives approve and decline taps from member request rows.
 */
package members.ui

import app.model.BinderMember

internal interface UserActionListener {
    fun onApprove(user: BinderMember)
    fun onDecline(user: BinderMember)
}
