package hn;

/** Handles a meeting link found when the app was opened from one (given the screen's context). */
public interface MeetLinkListener<T> {
    void handle(T value);
}
