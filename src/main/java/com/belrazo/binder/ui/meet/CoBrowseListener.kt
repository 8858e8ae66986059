/*
 * Contract for registering and unregistering BrowseListener callbacks.
 */
package com.belrazo.binder.ui.meet

import com.belrazo.mxcb.BrowseListener

interface CoBrowseListener {
    fun addListener(listener: BrowseListener)
    fun removeListener(listener: BrowseListener)
}
