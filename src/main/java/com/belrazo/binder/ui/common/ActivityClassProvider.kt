package com.belrazo.binder.ui.common

import android.app.Activity

/** Which activity hosts a kind of stacked screen (8: file import): all open in MXStackActivity here. */
object ActivityClassProvider {
    @JvmStatic
    fun getActivityClass(kind: Int): Class<out Activity> = MXStackActivity::class.java
}
