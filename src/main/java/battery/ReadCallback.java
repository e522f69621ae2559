/*
 * Receives a battery read's progress, level and its end as either completion or an error code,
 * each for one device.
 */
package battery;

import bluetooth.BluetoothDeviceInfo;

/**
 * Callback used across battery read sources.
 */
public interface ReadCallback {
    void onComplete(BluetoothDeviceInfo deviceInfo);

    void onError(BluetoothDeviceInfo deviceInfo, int error);

    void onValue(BluetoothDeviceInfo deviceInfo, int batteryValue);

    void onProgress(BluetoothDeviceInfo deviceInfo, int progress);
}
