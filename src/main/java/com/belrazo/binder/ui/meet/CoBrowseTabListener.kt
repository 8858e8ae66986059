package com.belrazo.binder.ui.meet

import com.belrazo.mxcb.CoBrowseTab

/** Told when a co-browse tab row is tapped (addListener) or its close button is (removeListener). */
interface CoBrowseTabListener {
    fun addListener(tab: CoBrowseTab)
    fun removeListener(tab: CoBrowseTab)
}
