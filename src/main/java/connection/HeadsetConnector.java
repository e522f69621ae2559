/*
 * Drives a bonded device's headset or A2DP profile through the platform profile proxies and
 * mirrors the result into the shared InfoWidget.devices entry. setProfileState asks the adapter
 * for a proxy. When the proxy arrives, change runs the requested connect, disconnect or re-read,
 * records the state and busy flags on the DeviceInfo and broadcasts the update. While the state
 * has not settled, it schedules another re-read five seconds later on the main looper. Proxies are
 * cached per profile in a static map shared by all instances, so each call first answers from the
 * proxy kept by the previous one.
 */
package connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.List;

import devicelist.DeviceInfo;
import mag.com.bluetoothwidget.free.InfoWidget;

/**
 * Connects profile 1 (headset) or 2 (A2DP) of InfoWidget.devices[position] through the profile
 * proxies and tells the screens with "mag.com.net.connect" / "STATE_CONNECT"; "progress" is true
 * while a connect or disconnect of the device is pending.
 */
public class HeadsetConnector {
    /**
     * Keyed by profile number. It is static so every HeadsetConnector, including the short-lived
     * ones made per tap, reuses and later closes the same proxy.
     */
    private static final SparseArray<BluetoothProfile> proxies = new SparseArray<>();
    /**
     * The first device connected on the profile, or the connect target in mode 0, and null when
     * nothing is connected. It is written at once from the cached proxy and again later from the
     * service callback.
     */
    public BluetoothDevice device;
    private final Context context;

    public HeadsetConnector(Context context) {
        // The application context is kept because the proxy callback and the delayed re-read can
        // outlive the caller's activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Mode 0 connects the device, 1 only puts the device connected on the profile into device,
     * 2 re-reads the device's state, 3 disconnects it.
     */
    public void setProfileState(final int profile, final int mode, final int position) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Callers read device right after this call: the proxy kept from an earlier call answers at once.
        BluetoothProfile kept = proxies.get(profile);
        // Any runtime failure of the kept proxy leaves device as it was.
        if (kept != null) try {
            device = firstConnected(kept);
        } catch (RuntimeException ignored) {
        }
        // The proxy is requested on every call, even with one cached, so the mode's work always
        // runs against the proxy the callback delivers.
        adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int p, BluetoothProfile proxy) {
                // One proxy per profile stays open: the one kept from the previous call is closed.
                BluetoothProfile old = proxies.get(p);
                // The identity check keeps the proxy just received from being closed when the
                // platform hands back the same object.
                if (old != null && old != proxy) try {
                    adapter.closeProfileProxy(p, old);
                } catch (RuntimeException ignored) {
                }
                proxies.put(p, proxy);
                device = firstConnected(proxy);
                // This may run after the caller has returned, out of reach of its catch.
                if (mode != 1) try {
                    change(adapter, proxy, profile, mode, position);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onServiceDisconnected(int p) {
            }
        }, profile);
    }

    /**
     * Returns null for an empty list, so device is cleared when nothing is connected on the
     * profile.
     */
    private static BluetoothDevice firstConnected(BluetoothProfile proxy) {
        List<BluetoothDevice> connected = proxy.getConnectedDevices();
        return connected.isEmpty() ? null : connected.get(0);
    }

    /** Re-reads the headset and A2DP states of every device. */
    public void refreshConnections(Context context) {
        // Each device gets two proxy requests, one per profile: with n devices that is 2n
        // requests, all in mode 2.
        for (int i = 0; i < InfoWidget.devices.length; i++) {
            setProfileState(BluetoothProfile.HEADSET, 2, i);
            setProfileState(BluetoothProfile.A2DP, 2, i);
        }
    }

    private void change(BluetoothAdapter adapter, BluetoothProfile proxy, final int profile, int mode, final int position) {
        // position must index InfoWidget.devices. An out-of-range index or an address
        // getRemoteDevice rejects throws here, and the catch in onServiceConnected swallows it.
        DeviceInfo info = InfoWidget.devices[position];
        BluetoothDevice target = adapter.getRemoteDevice(info.address);
        if (mode != 2) {
            // connect and disconnect are hidden members of BluetoothHeadset and BluetoothA2dp.
            try {
                // If the reflective lookup or the call fails, the error is ignored and the state
                // is still read below.
                proxy.getClass().getMethod(mode == 0 ? "connect" : "disconnect", BluetoothDevice.class).invoke(proxy, target);
            } catch (Exception ignored) {
            }
        }
        // A connect makes the target the device callers see, even before it is connected.
        if (mode == 0) device = target;
        int state = proxy.getConnectionState(target);
        // Each profile waits on its own: a connect until it is connected, a disconnect until it is
        // disconnected, and its re-reads while it is still connecting or disconnecting.
        boolean wasBusy = info.profileBusy[profile];
        // Example: a connect (mode 0) that reads STATE_CONNECTING sets busy. Each later re-read
        // (mode 2) keeps it busy while the state stays CONNECTING. Once a re-read sees CONNECTED,
        // busy becomes false. A plain re-read of an idle profile (wasBusy false) never turns busy,
        // so it cannot start a polling loop.
        boolean busy = mode == 0 ? state != BluetoothProfile.STATE_CONNECTED
                : mode == 3 ? state != BluetoothProfile.STATE_DISCONNECTED
                : wasBusy && (state == BluetoothProfile.STATE_CONNECTING || state == BluetoothProfile.STATE_DISCONNECTING);
        info.profileBusy[profile] = busy;
        // Slots 1 to 3 are profile numbers and slot 0 is not read here. The device counts as busy
        // while any profile is pending.
        info.busy = info.profileBusy[1] | info.profileBusy[2] | info.profileBusy[3];
        if (profile == BluetoothProfile.HEADSET) {
            info.mode1State = state;
            info.mode1Connected = info.connectHeadset = state == BluetoothProfile.STATE_CONNECTED;
        } else if (profile == BluetoothProfile.A2DP) {
            info.mode2State = state;
            info.mode2Connected = info.connectPhone = state == BluetoothProfile.STATE_CONNECTED;
        }
        // Broadcasts only for a connect or disconnect, or for a re-read that follows one,
        // including the final re-read that clears busy. The routine re-reads from
        // refreshConnections stay silent.
        if (mode != 2 || wasBusy) {
            context.sendBroadcast(new Intent("mag.com.net.connect").setPackage(context.getPackageName())
                    .putExtra("btMessage", "STATE_CONNECT").putExtra("progress", info.busy));
            // When the last pending profile settles, a widget update deferred through
            // InfoWidget.pendingConnect runs once and the flag is cleared.
            if (!info.busy && InfoWidget.pendingConnect) {
                InfoWidget.pendingConnect = false;
                InfoWidget.updateWidget(context, InfoWidget.position, false, "STATE_CONNECT");
            }
        }
        if (busy) {
            // Polls every 5 s through a fresh proxy request in mode 2. The poll stops by itself
            // once the state settles, because busy then comes out false.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    setProfileState(profile, 2, position);
                }
            }, 5000);
        }
    }
}
