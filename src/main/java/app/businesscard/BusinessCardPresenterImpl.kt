package app.businesscard

import android.text.TextUtils
import app.config.AppServices
import app.core.ClientFactory
import app.meet.SessionManager
import app.model.BinderUpdate
import app.model.Group2
import app.protocol.ApiRequest

/**
 * The card of a member of a portal's org (opened from their QR code or link): shows the member,
 * and Connect opens a conversation with them (signed in) or the portal's sign-up (signed out).
 */
class BusinessCardPresenterImpl(
    private val domain: String,
    private val qrToken: String?,
    private val member: BinderUpdate?
) : BusinessCardPresenter {
    private var view: BusinessCardView? = null

    override fun attachView(view: BusinessCardView) {
        this.view = view
    }

    override fun detachView() {
        view = null
    }

    /** A card names a member the org still has (returned); anything else is an invalid card (null). */
    private fun cardMember(): BinderUpdate? =
        member?.takeIf { ClientFactory.getApiClient().getRawProperty(it.objectId, it.itemId, "user_id") != null }

    override fun start(data: Void?) {
        val shown = cardMember()
        if (shown == null) {
            view?.showInvalidCard()
        } else {
            view?.showMember(shown, qrToken ?: "")
        }
    }

    override fun onDestroy() {
        cleanup()
    }

    override fun onDestroyView() {
        detachView()
    }

    override fun isUserLoggedIn(): Boolean = AppServices.isLoggedIn()

    /** The signed-in person belongs to the card's org. */
    override fun isAlreadyMember(): Boolean =
        member != null && isUserLoggedIn() && TextUtils.equals(SessionManager.getInstance().orgId, member.objectId)

    override fun getGroupObject(): Group2 = Group2(member?.objectId ?: domain)

    /**
     * Signed in on a member's card: a relation with the member and its conversation. Signed out, or
     * on an invalid card: sign-up for the card's portal, carrying the card's token.
     */
    override fun onConnectClick() {
        val shown = cardMember()
        if (shown == null || !isUserLoggedIn()) {
            view?.navigateToOnboarding(domain, getGroupObject(), qrToken)
            return
        }
        val client = ClientFactory.getApiClient()
        val email = client.getStringProperty(shown.objectId, shown.itemId, "email")
        val created = client.send(ApiRequest("CREATE_RELATION").addParam("email", email), null)
        val opened = if (created.isSuccess) client.send(ApiRequest("CONFIRM_RELATION")
            .addParam("relation_id", created.data.getString("relation_id")), null) else created
        if (opened.isSuccess) {
            view?.openBinder(opened.data.getString("board_id"))
        } else {
            view?.showPermissionError(opened.errorCode)
        }
    }
}
