// Stand-in for the meeting SDK's VoIP audio engine (a device).
package com.belrazo.meetsdk;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the VoIP audio engine of the meeting SDK (microphone capture, audio mixing and the
 * network audio channel), which needs a device and the meeting media servers. This one keeps the
 * state the app drives and reads back: whether the local user's audio channel is enabled (joined)
 * and whether the microphone is muted, and tells listeners when either changes. Muting while the
 * channel is disabled is remembered and applies when it is enabled again.
 */
public class VoipProvider {

    public interface Listener {
        void onAudioStateChanged(boolean enabled, boolean muted);
    }

    private final String sessionKey;
    private final String userId;
    private boolean enabled;
    private boolean muted;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public VoipProvider(String sessionKey, String userId) {
        this.sessionKey = sessionKey;
        this.userId = userId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getUserId() {
        return userId;
    }

    /** Joins (true) or leaves (false) the session's audio channel. */
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            notifyListeners();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Closes the microphone; the callback, if any, hears when it is done. */
    public void mute(MeetCallback<Void> callback) {
        if (!muted) {
            muted = true;
            notifyListeners();
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Opens the microphone. Fails with error 3 (audio not available) while the channel is not
     * joined, as the engine has no channel to send on.
     */
    public void unmute(MeetCallback<Void> callback) {
        if (!enabled) {
            if (callback != null) {
                callback.onError(new MeetError(3, "audio channel not joined"));
            }
            return;
        }
        if (muted) {
            muted = false;
            notifyListeners();
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public boolean isMuted() {
        return muted;
    }

    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (Listener l : listeners) {
            l.onAudioStateChanged(enabled, muted);
        }
    }
}
