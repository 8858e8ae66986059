package audio;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives up audio focus for recording or playback. Transient focus is asked for unless
 * the helper is built for long playback; the audio mode (e.g. in-communication during a call) picks
 * the stream.
 */
public class AudioFocusHelper {
    private final AudioManager audioManager;
    private final boolean longPlayback;
    private final int audioMode;

    public AudioFocusHelper(Context context, boolean longPlayback, int audioMode) {
        this.audioManager = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.longPlayback = longPlayback;
        this.audioMode = audioMode;
    }

    /** Whether focus was granted (true when there is no audio service to ask). */
    @SuppressWarnings("deprecation")
    public boolean requestAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
        if (audioManager == null) {
            return true;
        }
        int stream = audioMode == AudioManager.MODE_IN_COMMUNICATION ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
        int gain = longPlayback ? AudioManager.AUDIOFOCUS_GAIN : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
        return audioManager.requestAudioFocus(listener, stream, gain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    public void abandonAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(listener);
        }
    }
}
