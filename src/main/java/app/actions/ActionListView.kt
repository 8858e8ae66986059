package app.actions

import app.mvp.BaseView

/**
 * View that receives action rows from ActionPagePresenter.
 */
interface ActionListView : BaseView {
    fun showActions(data: List<ActionEntity>, append: Boolean)
}
