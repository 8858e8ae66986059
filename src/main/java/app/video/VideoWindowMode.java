package app.video;

/**
 * How the meeting video window is laid out: normal (in the meeting screen's video area) or
 * minimized to the floating window while the user is elsewhere in the app.
 */
public enum VideoWindowMode {
    kAVVideoWindowModeNormal,
    kAVVideoWindowModeMinimized
}
