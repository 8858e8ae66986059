package com.belrazo.mxcb

/**
 * One browser tab of a co-browse session: the page it shows, its title and subtitle (the site),
 * the site icon, and whether it is the tab everyone is looking at.
 */
data class CoBrowseTab(
    val id: String,
    val url: String,
    val title: String?,
    val subtitle: String?,
    val iconUrl: String?,
    val isActive: Boolean
)
