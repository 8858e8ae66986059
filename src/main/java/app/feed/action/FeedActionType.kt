package app.feed.action

/** Which picture of an action a row shows: the action's own icon, or its type's icon. */
enum class FeedActionType {
    ACTION_ICON,
    TYPE_ICON
}
