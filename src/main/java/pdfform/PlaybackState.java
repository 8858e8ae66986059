package pdfform;

/** State of a voice message's player row. */
public enum PlaybackState {
    NORMAL,
    DOWNLOAD,
    PLAYING
}
