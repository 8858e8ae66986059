/*
 * Declares a presenter contract that exposes the co-browse tabs and reacts to an empty state, a
 * selected tab and a closed tab.
 */
package com.belrazo.binder.ui.meet

import com.belrazo.mxcb.CoBrowseTab
import app.mvp.Presenter

interface CoBrowseTabsView : Presenter<CoBrowseTabsPresenter, Void> {
    val tabs: List<CoBrowseTab>

    fun showEmptyState()

    fun onTabSelected(tab: CoBrowseTab)

    fun onTabClosed(tab: CoBrowseTab)
}
