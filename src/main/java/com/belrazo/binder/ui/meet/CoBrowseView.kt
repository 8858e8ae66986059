package com.belrazo.binder.ui.meet

import app.mvp.BaseView
import app.model.SessionParticipant

/**
 * Extends BaseView: the co-browse screen, shown who drives the page and which tool is on.
 */
interface CoBrowseView : BaseView {
    fun onMeetClosed()

    fun showItem(targetItem: SessionParticipant, scrollSmoothly: Boolean)

    fun onPageSelected(position: Int)
}
