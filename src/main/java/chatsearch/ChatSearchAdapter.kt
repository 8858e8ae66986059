package chatsearch

/** The search box row of a chat list: the same adapter as app.chatsearch.SearchAdapter. */
typealias ChatSearchAdapter = app.chatsearch.SearchAdapter
