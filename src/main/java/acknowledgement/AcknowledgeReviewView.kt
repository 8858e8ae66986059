/*
 * Callbacks a presenter uses to replace, append, redraw or remove displayed Binder2 attachments.
 */
package acknowledgement

import app.model.Binder2
import app.mvp.BaseView

interface AcknowledgeReviewView : BaseView {
    fun setAttachments(list: List<Binder2>)
    fun addAttachments(list: MutableList<Binder2>?)
    fun refreshAttachments(list: MutableList<Binder2>?)
    fun removeAttachments(list: MutableList<Binder2>?)
}
