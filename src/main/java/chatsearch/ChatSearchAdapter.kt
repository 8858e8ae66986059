package chatsearch

import app.chatsearch.SearchAdapter

/** The search box row of a chat list: the same adapter as app.chatsearch.SearchAdapter. */
typealias ChatSearchAdapter = SearchAdapter
