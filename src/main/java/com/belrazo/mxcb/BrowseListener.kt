package com.belrazo.mxcb

/**
 * Told by a co-browse source when its tabs change: a tab opened, closed or made active.
 */
interface BrowseListener
