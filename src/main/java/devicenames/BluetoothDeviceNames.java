/*
 * A single static lookup: it tries the reflective alias call first and falls back to getName on
 * any exception.
 */
package devicenames;

import android.bluetooth.BluetoothDevice;

/**
 * The name a device is shown by: the alias the user gave it (hidden getAliasName before API 30),
 * or else its own name.
 */
public class BluetoothDeviceNames {
    public static String getDeviceName(BluetoothDevice device) {
        try {
            return (String) BluetoothDevice.class.getMethod("getAliasName").invoke(device);
        } catch (Exception e) {
            return device.getName();
        }
    }
}
