/*
 * Records the latest connection change of any device in the default preferences and asks the open
 * BtHead screen, if there is one, to redraw. Each event overwrites the address, name and status,
 * so the preferences describe whichever device reported last.
 */
package mag.com.bluetoothwidget.free;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Follows the headset and A2DP connection events: stores the headset's address and name, the
 * profiles it was seen connected on and whether it is connected, then refreshes BtHead.
 */
public class BluetoothReceiver extends BroadcastReceiver {
    /** A pending one-time request: the next battery value is spoken whatever its level. */
    public static boolean forceSpeak = false;
    /**
     * The screen to refresh; null skips the refresh.
     */
    public static BtHead parentAct;

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null)
            return;
        // A missing state extra counts as disconnected, and so do CONNECTING and DISCONNECTING.
        boolean connected = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED) == BluetoothProfile.STATE_CONNECTED;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("btHeadAddress", device.getAddress());
        editor.putString("btHeadName", device.getName());
        editor.putBoolean("headset_status", connected);
        if (connected)
            editor.putBoolean(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction()) ? "blPROFILE_HEADSET" : "blPROFILE_A2DP", true);
        editor.apply();
        if (parentAct != null)
            parentAct.refresh();
    }
}
