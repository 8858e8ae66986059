package com.belrazo.binder.ui.meet

import app.mvp.BaseView
import app.model.SessionParticipant

/**
 * Extends BaseView. The targetItem passed to showItem may be null.
 */
interface MeetPresenter : BaseView {
    fun onMeetClosed()

    fun showItem(targetItem: SessionParticipant?, scrollSmoothly: Boolean)

    fun onPageSelected(position: Int)
}
