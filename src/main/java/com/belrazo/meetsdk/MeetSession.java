package com.belrazo.meetsdk;

/**
 * A meet's session as the meet screen sees it: whether it is being recorded. RecordingState is the
 * one recording state of a meet (Resumed is recording again after a pause).
 */
public interface MeetSession {
    enum RecordingState { None, Started, Paused, Resumed }
}
