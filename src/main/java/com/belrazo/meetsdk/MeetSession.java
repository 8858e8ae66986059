package com.belrazo.meetsdk;

/** A meet's session as the meet screen sees it: whether it is being recorded. */
public interface MeetSession {
    enum RecordingState { None, Started, Paused }
}
