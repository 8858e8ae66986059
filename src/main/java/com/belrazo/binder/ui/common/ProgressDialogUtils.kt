package com.belrazo.binder.ui.common

import android.content.Context

/** The app's one blocking progress dialog, as the DocuSign screens show and hide it. */
object ProgressDialogUtils {
    fun showProgress(context: Context) = ProgressDialogHelper.showProgress(context, false)

    fun hideProgress() = ProgressDialogHelper.hideProgress()
}
