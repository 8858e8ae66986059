package audio;

import android.content.Context;
import android.media.AudioManager;

/** The meet audio's loudspeaker: on or off, as the device has it. */
public class SpeakerManager {
    private final AudioManager audioManager;
    private boolean speakerOn;

    public SpeakerManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        refresh();
    }

    /** Reads the speaker state again from the device. */
    public void refresh() {
        speakerOn = audioManager != null && audioManager.isSpeakerphoneOn();
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    public void setSpeakerOn(boolean on) {
        if (audioManager != null) audioManager.setSpeakerphoneOn(on);
        speakerOn = on;
    }
}
