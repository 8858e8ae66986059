package com.belrazo.meetsdk

import android.content.Context
import android.net.Uri
import android.view.View
import android.webkit.WebView
import com.belrazo.mxcb.CoBrowseTab

/**
 * A co-browse session of a meet: the page everyone sees (its content view), who controls it and
 * which tool is in use. Opening a url loads it for all; the listener hears of changes.
 */
class CoBrowseProvider(context: Context, val options: StartOptions) {

    /** Told how the co-browse goes. */
    interface EventListener {
        fun onControllerChanged(rosterId: String)
        fun onStopped()
        fun onToolChanged(position: Int)
        fun onOpenUrlRequested()
    }

    /** Who starts the co-browse (their short name and colour) and the page it opens on. */
    data class StartOptions(val name: String, val color: Int, val url: String)

    private var listener: EventListener? = null
    private val webView = WebView(context)

    private var url: String = options.url

    /** The roster id of the one who drives the page; empty until someone takes control. */
    var controller: String = ""
        private set

    private var tool = 0
    private val tabList = mutableListOf<CoBrowseTab>()
    private var nextTab = 1

    /** The browser tabs of the co-browse, the one shown marked active. */
    val tabs: List<CoBrowseTab>
        get() = tabList.toList()

    val contentView: View
        get() = webView

    init {
        webView.loadUrl(url)
        addTab(url)
    }

    private fun addTab(url: String) {
        for (i in tabList.indices) tabList[i] = tabList[i].copy(isActive = false)
        val host = Uri.parse(url).host
        tabList.add(CoBrowseTab("tab" + nextTab++, url, host ?: url, host, null, true))
    }

    /** Shows the tab to everyone. */
    fun selectTab(tab: CoBrowseTab) {
        for (i in tabList.indices) tabList[i] = tabList[i].copy(isActive = tabList[i].id == tab.id)
        url = tab.url
        webView.loadUrl(url)
    }

    /** Closes the tab; the last one left becomes the one shown. */
    fun closeTab(tab: CoBrowseTab) {
        val wasActive = tabList.firstOrNull { it.id == tab.id }?.isActive ?: false
        tabList.removeAll { it.id == tab.id }
        if (wasActive && tabList.isNotEmpty()) selectTab(tabList.last())
    }

    fun setEventListener(listener: EventListener?) {
        this.listener = listener
    }

    /** Loads the url for everyone in the co-browse. */
    fun openUrl(url: String, callback: ApiCallback<Void>?) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            callback?.onError(2051, "not a web address: $url")
            return
        }
        this.url = url
        webView.loadUrl(url)
        addTab(url)
        listener?.onOpenUrlRequested()
        callback?.onCompleted(null)
    }

    fun setController(rosterId: String, callback: ApiCallback<Void>?) {
        controller = rosterId
        listener?.onControllerChanged(rosterId)
        callback?.onCompleted(null)
    }

    fun getTool(callback: ApiCallback<Int>) {
        callback.onCompleted(tool)
    }

    fun setTool(position: Int, callback: ApiCallback<Void>?) {
        tool = position
        listener?.onToolChanged(position)
        callback?.onCompleted(null)
    }

    /** Ends the co-browse for everyone. */
    fun stop() {
        listener?.onStopped()
        listener = null
    }

    companion object {
        fun createStartOptions(name: String, color: Int, url: String): StartOptions = StartOptions(name, color, url)
    }
}
