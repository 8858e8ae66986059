package app.feed.action

/** The picture and label of a kind of action, as drawable and string ids. */
interface ActionMeta {
    val iconRes: Int
    val labelRes: Int
}
