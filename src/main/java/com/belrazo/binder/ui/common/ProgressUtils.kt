package com.belrazo.binder.ui.common

import android.content.Context

/** A non-cancelable progress spinner over an action details screen while it commits. */
object ProgressUtils {
    @JvmStatic
    fun showProgress(context: Context?) {
        LoadingHelper.showLoading(context, false)
    }

    @JvmStatic
    fun hideProgress() {
        LoadingHelper.hideLoading()
    }
}
