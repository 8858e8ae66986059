package app.feed.action;

/** Which picture of an action to show (its action icon). */
public enum IconStyle {
    ACTION_ICON
}
