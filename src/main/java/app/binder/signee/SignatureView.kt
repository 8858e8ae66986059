/*
 * Callbacks a signing screen exposes for showing a document, progress and signees.
 */
package app.binder.signee

import app.model.Document2
import app.mvp.BaseView

interface SignatureView : BaseView {
    fun showFile(file: Document2)

    fun setProgressVisible(visible: kotlin.Boolean)

    fun refreshSignees()
}
