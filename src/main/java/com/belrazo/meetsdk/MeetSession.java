package com.belrazo.meetsdk;

import app.meet.MeetController;

/**
 * A meet's session as the meet screen sees it: whether it is being recorded. RecordingState is the
 * one recording state of a meet (Resumed is recording again after a pause).
 */
public interface MeetSession {
    enum RecordingState { None, Started, Paused, Resumed }

    /** A running meet, as far as its pages go. */
    interface Meet {
        MeetController getController();
    }

    /** The meet the user is in, or null. */
    Meet getMeet();

    static Current getInstance() {
        return Current.INSTANCE;
    }

    /** The one session of this process: the meet screen sets the meet on join and clears it on leave. */
    final class Current implements MeetSession {
        static final Current INSTANCE = new Current();
        private Meet meet;

        @Override
        public Meet getMeet() {
            return meet;
        }

        public void setMeet(Meet meet) {
            this.meet = meet;
        }
    }
}
