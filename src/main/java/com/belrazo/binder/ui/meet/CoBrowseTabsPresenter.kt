/*
 * Declares a view contract that can show and hide a loading indicator.
 */
package com.belrazo.binder.ui.meet

import app.mvp.BaseView

interface CoBrowseTabsPresenter : BaseView {
    fun showLoading()

    fun hideLoading()
}
