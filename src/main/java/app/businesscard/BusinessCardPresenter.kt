/*
 * Contract the card fragment relies on: it starts and tears down the presenter and asks it for
 * login, membership and group state.
 */
package app.businesscard

import app.mvp.Presenter
import app.model.Group2

interface BusinessCardPresenter : Presenter<BusinessCardView, Void> {
    fun isUserLoggedIn(): Boolean
    fun isAlreadyMember(): Boolean
    fun getGroupObject(): Group2
    fun onConnectClick()
    fun start(data: Void?)
    fun onDestroy()
    fun onDestroyView()
}
