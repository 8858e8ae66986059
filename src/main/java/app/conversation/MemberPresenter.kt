/*
 * Defines the member presenter; its default cleanup detaches the view before calling onDestroy.
 */
package app.conversation

import app.model.BinderMember
import app.model.UserBinder
import app.mvp.Presenter

interface MemberPresenter : Presenter<MemberView, UserBinder> {

    fun onMemberAdded(member: BinderMember)

    fun attachBinder(binder: UserBinder?)

    fun onDestroy()

    override fun cleanup() {
        detachView()
        onDestroy()
    }
}
