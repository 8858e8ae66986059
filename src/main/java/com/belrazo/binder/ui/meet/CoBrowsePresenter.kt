package com.belrazo.binder.ui.meet

import android.view.View
import app.mvp.Presenter
import app.model.SessionParticipant

/**
 * Extends Presenter typed with CoBrowseView (the co-browse screen): the people who
 * may drive the page, the page's view, and who drives it now.
 */
interface CoBrowsePresenter : Presenter<CoBrowseView, Void> {
    val items: List<SessionParticipant>
    fun getContentView(): View
    var currentItem: SessionParticipant
    fun setPosition(position: Int)
    val isReady: Boolean

    /** Starts following the meet (its events). */
    fun start(v: Void?)
}
