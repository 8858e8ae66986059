package icon

/** Which picture of an integration action to load. */
enum class IconType {
    ACTION_ICON
}
