package com.belrazo.binder.ui.meet

/**
 * Callback that receives a changed pair of integers, start and end.
 */
interface IntPairListener {
    fun onPairChanged(start: Int, end: Int)
}
