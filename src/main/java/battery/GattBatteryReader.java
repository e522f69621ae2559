/*
 * Reads a BLE battery level in one GATT pass: start connects, and the callback discovers services,
 * picks a battery service and characteristic, reads it once and decodes one unsigned byte.
 * Progress goes out as 20, 40, 60 and 80 along the way, then finish closes the connection and
 * reports onComplete for result 0 or onError with the code: 1 for a failed connect or read, 2 for
 * stop, 3 for a GATT error status, 4 for no service, 5 for no characteristic. The connection is
 * held in a static field, so every instance shares it and each start or stop closes whatever is
 * open.
 */
package battery;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import bluetooth.BluetoothDeviceInfo;

/**
 * GATT/LESM battery source.
 */
public class GattBatteryReader implements BatterySource {
    /**
     * The standard Bluetooth SIG Battery Service; the second UUID is tried only when the device
     * lacks it.
     */
    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID VENDOR_SERVICE_UUID = UUID.fromString("0000FEE0-0000-1000-8000-00805f9b34fb");

    /**
     * Characteristics are tried in this order: the standard Battery Level, then the two vendor
     * UUIDs.
     */
    private static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID VENDOR_LEVEL_UUID = UUID.fromString("0000FF0C-0000-1000-8000-00805f9b34fb");
    private static final UUID VENDOR_OFFSET_UUID = UUID.fromString("00000006-0000-3512-2118-0009af100700");

    /**
     * Maps a characteristic UUID to the byte offset of its level; any UUID without an entry reads
     * at offset 0.
     */
    private static final Map characteristicOffsets = new CharacteristicOffsetMap();

    public static BluetoothGatt gatt;

    public final int GATT_ERROR_CODE = 133;
    private final int GATT_INTERNAL_ERROR_CODE = 129;

    private final Context context;
    private final ReadCallback callback;

    public GattBatteryReader(Context context, ReadCallback callback) {
        this.context = context;
        this.callback = callback;
        this.hasBluetoothPermissions(context);
    }

    /**
     * Disconnects then closes; the field is not cleared, and any exception, such as from a
     * repeated close, is ignored.
     */
    private void closeGatt() {
        try {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Closes first, so callers that follow it with closeGatt close a second time inside the try.
     */
    private void finish(final BluetoothDeviceInfo device, int jobResult) {
        try {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        } catch (Exception ignored) {
        }

        if (jobResult != 0) {
            callback.onError(device, jobResult);
        } else {
            callback.onComplete(device);
        }
    }

    @Override
    public void start(final BluetoothDeviceInfo device) {
        closeGatt();
        callback.onProgress(device, 20);

        try {
            // autoConnect false asks for a direct connection instead of waiting for the device to
            // appear.
            gatt = device.getDevice().connectGatt(context, false, new BluetoothGattCallback() {
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicChanged(gatt, characteristic);
                }

                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    try {
                        callback.onProgress(device, 80);

                        Integer offset = (Integer) characteristicOffsets.get(characteristic.getUuid());
                        // Example: for the vendor offset characteristic with value bytes 03 4B,
                        // the map gives offset 1 and the unsigned byte 0x4B reports 75; other
                        // characteristics read byte 0.
                        int batteryValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset != null ? offset.intValue() : 0);
                        callback.onValue(device, batteryValue);

                        // The value goes out before the connection closes, and onComplete follows
                        // after a 100 ms pause.
                        closeGatt();
                        SystemClock.sleep(100L);
                        finish(device, 0);
                    } catch (Exception ignored) {
                        // Any failure while reading the value, e.g. a value too short for the
                        // offset, ends the read with error 1.
                        finish(device, 1);
                        closeGatt();
                    }
                }

                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    try {
                        // Any state other than connected, including a disconnect, ends the read
                        // with error 1.
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            callback.onProgress(device, 40);
                            gatt.discoverServices();
                            SystemClock.sleep(100L);
                        } else {
                            finish(device, 1);
                            closeGatt();
                        }
                    } catch (Exception ignored) {
                    }
                }

                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    try {
                        callback.onProgress(device, 60);

                        // Only these two statuses stop here; other non-success statuses still go
                        // on to the service lookup.
                        if (status == GATT_INTERNAL_ERROR_CODE || status == GATT_ERROR_CODE) {
                            finish(device, 3);
                            closeGatt();
                            return;
                        }

                        BluetoothGattService batteryService = gatt.getService(BATTERY_SERVICE_UUID);
                        if (batteryService == null) {
                            batteryService = gatt.getService(VENDOR_SERVICE_UUID);
                        }

                        if (batteryService == null) {
                            finish(device, 4);
                            closeGatt();
                            return;
                        }

                        // Set once a service is found, even if no battery characteristic turns out
                        // to exist.
                        device.setBatteryServiceAvailable(true);

                        // Only the service chosen above is searched; a characteristic in the other
                        // service is not reached.
                        BluetoothGattCharacteristic batteryCharacteristic = batteryService.getCharacteristic(BATTERY_LEVEL_UUID);
                        if (batteryCharacteristic == null) {
                            batteryCharacteristic = batteryService.getCharacteristic(VENDOR_LEVEL_UUID);
                        }
                        if (batteryCharacteristic == null) {
                            batteryCharacteristic = batteryService.getCharacteristic(VENDOR_OFFSET_UUID);
                        }

                        if (batteryCharacteristic == null) {
                            finish(device, 5);
                            closeGatt();
                            return;
                        }

                        gatt.readCharacteristic(batteryCharacteristic);
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception e) {
            // connectGatt itself failed, e.g. without the Bluetooth connect permission.
            finish(device, 1);
        }
    }

    @Override
    public void stop(BluetoothDeviceInfo device) {
        // Reports error 2 through onError and closes the shared connection, whichever instance
        // opened it.
        finish(device, 2);
    }

    public boolean hasBluetoothPermissions(Context context) {
        // Both permissions must be granted; the non-short-circuit & evaluates both checks either
        // way.
        return (ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED
                & ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED);
    }

    @SuppressWarnings("serial")
    static class CharacteristicOffsetMap extends HashMap {
        CharacteristicOffsetMap() {
            put(VENDOR_OFFSET_UUID, 1);
        }
    }
}
