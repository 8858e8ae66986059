/*
 * Resends a member's invitation through a BinderInteractor and reports the outcome to the attached
 * MemberView. attachBinder must come first, because attachView and onMemberAdded dereference the
 * service it creates with !!. onMemberAdded sends "sms" when the member's phone is a phone number
 * and "email" otherwise. Success calls showContent; an error is logged and calls showEmpty.
 * onDestroy disconnects the service and drops it.
 */
package app.conversation

import app.meet.BinderInteractor
import app.meet.RemoteApi
import app.meet.ResultCallback
import app.model.BinderMember
import app.model.UserBinder
import com.belrazo.util.Log
import app.text.StringUtil

internal class ResendInvitationPresenter : MemberPresenter {
    private var view: MemberView? = null

    private var invitationService: RemoteApi? = null

    private var binder: UserBinder? = null

    /**
     * Ignores connection state changes.
     */
    class ResendListener : RemoteApi.BinderListenerAdapter() {
        override fun onStateChanged(isConnected: Boolean) {
        }
    }

    override fun onDestroy() {
        invitationService?.run {
            disconnect()
            invitationService = null
        }
    }

    override fun attachBinder(binder: UserBinder?) {
        this.binder = binder
        invitationService = BinderInteractor()
    }

    override fun onMemberAdded(member: BinderMember) {
        // A member with a valid phone number gets "sms"; a member with an empty or non-numeric
        // phone gets "email".
        val invitationType = if (StringUtil.isPhoneNumber(member.phone)) "sms" else "email"
        invitationService!!.renameItem(
            member.contact,
            invitationType,
            object : ResultCallback<Void?> {
                override fun onSuccess(result: Void?) {
                    view?.showContent()
                }

                override fun onError3(errorCode: Int, errorMessage: String?) {
                    Log.e(TAG, "errorCode = $errorCode message = $errorMessage")
                    view?.showEmpty()
                }
            }
        )
    }

    override fun attachView(view: MemberView?) {
        this.view = view
        // Every attachView call registers another new listener, then fetches details for the
        // stored binder, which must be non-null.
        invitationService!!.addListener(ResendListener())
        invitationService!!.fetchItemDetails(binder!!, null)
    }

    fun getView(): MemberView? {
        return view
    }

    /**
     * After this, pending result callbacks reach no view because they use view?.
     */
    override fun detachView() {
        this.view = null
    }

    companion object {
        private const val TAG = "ResendInvitationPresenter"
    }
}
