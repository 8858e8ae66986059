package app.core;

/**
 * How far a board's content has loaded: nothing yet, ready, up to date, or (for a meeting board)
 * the meeting state up to date.
 */
public enum BoardState {
    NONE, READY, UPTODATE, MEET_UPTODATE
}
