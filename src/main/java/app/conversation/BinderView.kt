/*
 * Defines what the presenter can drive: errors, a loading state and a workflow.
 */
package app.conversation

import app.model.Workflow
import app.mvp.BaseView

interface BinderView : BaseView {

    fun showError(code: Int, message: String?)

    fun showLoading()

    fun showBinder(binder: Workflow)
}
