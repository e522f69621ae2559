/*
 * Holds the BluetoothWidget service whose notification it redraws. It acts only on btMessage 7576
 * whose posic_dev matches InfoWidget.position, so levels sent for other devices are ignored.
 */
package mag.com.bluetoothwidget.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Stores a battery level sent for the selected device as "levelBT" and redraws BluetoothWidget's
 * notification with it.
 */
public class MessageReceiver extends BroadcastReceiver {
    private final BluetoothWidget service;

    public MessageReceiver(BluetoothWidget service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing posic_dev reads as 0, so it matches whenever the selected position is 0.
        if (intent.getIntExtra("btMessage", 0) == 7576 && intent.getIntExtra("posic_dev", 0) == InfoWidget.position) {
            // A missing level extra stores -1, the unknown level.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("levelBT", intent.getIntExtra("level", -1)).apply();
            service.showMainNotification("Bluetooth AudioWidget Free", "Bluetooth AudioWidget Free", "stating");
        }
    }
}
