package com.belrazo.binder.ui.common

import android.content.Context

/** A non-cancelable loading spinner shown while an action card sends a request. */
object LoadingIndicator {
    @JvmStatic
    fun show(context: Context?) {
        LoadingHelper.showLoading(context, false)
    }

    @JvmStatic
    fun hide() {
        LoadingHelper.hideLoading()
    }
}
