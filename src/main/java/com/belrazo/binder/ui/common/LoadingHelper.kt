package com.belrazo.binder.ui.common

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface

/**
 * One modal loading spinner for the whole app. Showing a new one closes the previous one; a
 * cancelable spinner reports the cancel to the caller.
 */
@Suppress("DEPRECATION")
object LoadingHelper {
    private var dialog: ProgressDialog? = null

    @JvmStatic
    @JvmOverloads
    fun showLoading(context: Context?, cancelable: Boolean, onCancel: ((DialogInterface) -> Unit)? = null) {
        if (context == null) {
            return
        }
        hideLoading()
        val d = ProgressDialog(context)
        d.isIndeterminate = true
        d.setCancelable(cancelable)
        d.setCanceledOnTouchOutside(false)
        if (onCancel != null) {
            d.setOnCancelListener { onCancel(it) }
        }
        dialog = d
        d.show()
    }

    @JvmStatic
    fun isShowing(): Boolean = dialog?.isShowing == true

    @JvmStatic
    fun hideLoading() {
        val d = dialog ?: return
        dialog = null
        if (d.isShowing) {
            try {
                d.dismiss()
            } catch (e: IllegalArgumentException) {
                // the window it belonged to is already gone
            }
        }
    }
}
