/*
 * Defines a view that switches between member content and an empty state.
 */
package app.conversation

import app.mvp.BaseView

interface MemberView : BaseView {

    fun showContent()

    fun showEmpty()
}
