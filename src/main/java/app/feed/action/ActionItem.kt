package app.feed.action

/** A text an [ActionFactory] makes for a feed, action or notification. */
interface ActionItem {
    val text: String
}
