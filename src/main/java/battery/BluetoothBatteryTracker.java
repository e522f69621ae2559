/*
 * Reads a handsfree device's battery through an RFCOMM connection, opened once the headset profile
 * proxy requested in start is connected. Inside that callback it first tries to drop the device's
 * headset connection by reflection. It then builds an RfcommConnection whose callbacks relay
 * errors, values and progress to the listener, and connects it on a channel taken from
 * BatteryBTService static fields. The activeReader field is the only state stop uses.
 */
package battery;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.lang.reflect.Method;

import bluetooth.BluetoothDeviceInfo;
import mag.com.bluetoothwidget.free.batt.service.BatteryBTService;

/**
 * Handsfree battery source.
 */
public class BluetoothBatteryTracker implements BatterySource {
    private final Context context;
    private final ReadCallback listener;
    private final boolean keepAlive;
    private BluetoothHeadset headset;
    private RfcommConnection activeReader;

    public BluetoothBatteryTracker(Context context, ReadCallback listener, boolean keepAlive) {
        this.context = context;
        this.listener = listener;
        this.keepAlive = keepAlive;
    }

    @Override
    public void start(BluetoothDeviceInfo deviceInfo) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(android.content.Context.BLUETOOTH_SERVICE);
        // Returns before the proxy is ready; all work happens in onServiceConnected, so start
        // itself connects nothing.
        bluetoothManager.getAdapter().getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // The cast holds because only the HEADSET profile is requested below.
                headset = (BluetoothHeadset) proxy;

                try {
                    // Looked up only on the proxy's runtime class; if the method is absent or the
                    // call fails, the exception is ignored and the RFCOMM read still goes ahead.
                    Method disconnectMethod = headset.getClass().getDeclaredMethod("disconnect", BluetoothDevice.class);
                    disconnectMethod.setAccessible(true);
                    disconnectMethod.invoke(headset, deviceInfo.getDevice());
                } catch (Exception ignored) {
                }

                try {
                    activeReader = new RfcommConnection(context, false, new ReadCallback() {
                        // Completion is not relayed, so the listener gets errors, values and
                        // progress but never onComplete from this source.
                        @Override
                        public void onComplete(BluetoothDeviceInfo deviceInfo) {
                        }

                        @Override
                        public void onError(BluetoothDeviceInfo deviceInfo, int error) {
                            listener.onError(deviceInfo, error);
                        }

                        @Override
                        public void onValue(BluetoothDeviceInfo deviceInfo, int batteryValue) {
                            listener.onValue(deviceInfo, batteryValue);
                        }

                        @Override
                        public void onProgress(BluetoothDeviceInfo deviceInfo, int progress) {
                            listener.onProgress(deviceInfo, progress);
                        }
                    });

                    // Nothing is read or reported unless RfcommConnection.ready is set. A
                    // pending fallback takes precedence over buds mode, otherwise the default
                    // channel is used.
                    if (RfcommConnection.ready) {
                        if (RfcommConnection.fallbackPending) {
                            activeReader.connect(deviceInfo, BatteryBTService.fallbackChannel);
                        } else if (RfcommConnection.budsMode) {
                            activeReader.connect(deviceInfo, BatteryBTService.budsChannel);
                        } else {
                            activeReader.connect(deviceInfo, BatteryBTService.defaultChannel);
                        }
                    }
                } catch (Exception ignored) {
                }

                // The proxy is only needed for the disconnect above, so it is closed here. Both
                // fields are cleared once connect returns. stop can only reach a reader while
                // this callback is still running.
                bluetoothManager.getAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headset);
                headset = null;
                activeReader = null;
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, BluetoothProfile.HEADSET);
    }

    @Override
    public void stop(BluetoothDeviceInfo deviceInfo) {
        // activeReader is null outside the proxy callback; 2 is the same code
        // GattBatteryReader.stop reports.
        if (activeReader != null) {
            activeReader.disconnect(2);
        }
    }
}
