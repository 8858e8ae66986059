package bluetooth;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the call audio route: whether a Bluetooth headset is there, whether audio goes to it
 * (SCO), and whether the speaker is on. Listeners are told at start and whenever it changes.
 */
public class BluetoothHelper {
    public interface Listener {
        void onAudioStateChanged(boolean bluetoothAvailable, boolean bluetoothScoOn, boolean speakerOn);
    }

    private final Context context;
    private final AudioManager audioManager;
    private final List<Listener> listeners = new ArrayList<>();
    private boolean started;
    private final BroadcastReceiver routeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            notifyListeners();
        }
    };

    public BluetoothHelper(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Starts following the route and tells the listeners where it stands. */
    public void start() {
        if (!started) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            context.registerReceiver(routeReceiver, filter);
        }
        started = true;
        notifyListeners();
    }

    public void stop() {
        if (started) context.unregisterReceiver(routeReceiver);
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isBluetoothAvailable() {
        return audioManager != null && audioManager.isBluetoothScoAvailableOffCall() && audioManager.isBluetoothA2dpOn();
    }

    public boolean isSpeakerOn() {
        return audioManager != null && audioManager.isSpeakerphoneOn();
    }

    /** Turns the speaker on or off and tells the listeners. */
    public void setSpeakerOn(boolean on) {
        if (audioManager != null) audioManager.setSpeakerphoneOn(on);
        notifyListeners();
    }

    private void notifyListeners() {
        boolean sco = audioManager != null && audioManager.isBluetoothScoOn();
        for (Listener l : new ArrayList<>(listeners)) {
            l.onAudioStateChanged(isBluetoothAvailable(), sco, isSpeakerOn());
        }
    }
}
