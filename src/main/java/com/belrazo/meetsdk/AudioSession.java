package com.belrazo.meetsdk;

/** The meet's audio as the participant list sees it; its AudioUser is ModeHandler's. */
public final class AudioSession extends ModeHandler {
    private AudioSession() {
    }
}
