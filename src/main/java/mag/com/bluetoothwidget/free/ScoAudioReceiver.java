/*
 * Holds the BluetoothWidget service whose notification it redraws after each SCO audio state
 * change.
 */
package mag.com.bluetoothwidget.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;

/**
 * Stores whether the headset's SCO audio link is up as "connectHeadset" and redraws
 * BluetoothWidget's notification.
 */
public class ScoAudioReceiver extends BroadcastReceiver {
    private final BluetoothWidget service;

    public ScoAudioReceiver(BluetoothWidget service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only SCO_AUDIO_STATE_CONNECTED counts. Connecting, error and a missing extra all store
        // false.
        boolean connected = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED) == AudioManager.SCO_AUDIO_STATE_CONNECTED;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("connectHeadset", connected).apply();
        // Redraws on every event, even when the stored value did not change.
        service.showMainNotification("Bluetooth AudioWidget Free", "Bluetooth AudioWidget Free", "stating");
    }
}
