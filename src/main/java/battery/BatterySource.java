/*
 * Contract for a battery reader started and stopped per device.
 */
package battery;

import bluetooth.BluetoothDeviceInfo;

/**
 * Battery source contract.
 */
public interface BatterySource {
    void start(BluetoothDeviceInfo deviceInfo);

    void stop(BluetoothDeviceInfo deviceInfo);
}
