package com.belrazo.meetsdk;

/** The meet's audio as the newer participant list sees it; its AudioUser is ModeHandler's. */
public final class MeetAudio extends ModeHandler {
    private MeetAudio() {
    }
}
