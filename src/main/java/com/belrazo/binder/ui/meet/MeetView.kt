package com.belrazo.binder.ui.meet

import android.view.View
import app.mvp.Presenter
import app.model.SessionParticipant

/**
 * Extends Presenter typed with MeetPresenter. items, contentView and currentItem may all be null.
 */
interface MeetView : Presenter<MeetPresenter, Void> {
    val items: List<SessionParticipant?>?
    val contentView: View?
    var currentItem: SessionParticipant?
    fun setPosition(position: Int)
    val isReady: Boolean
}
