/*
 * Checks how the battery readers turn what a device sends into levels and callback events. AT
 * command lines and earbud packets go straight into an RfcommConnection, a GATT read is driven by
 * firing the shadow connection callback by hand, and full hands-free reads run
 * BluetoothBatteryTracker and wait for it to finish. Every case records levels in values and the
 * ordered callback calls in events. Most cases also check that the static RfcommConnection.ready
 * flag is set again once a read ends, so the next read is not blocked.
 */
package battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import bluetooth.BluetoothDeviceInfo;
import mag.com.bluetoothwidget.free.InfoWidget;
import mag.com.bluetoothwidget.free.batt.service.BatteryBTService;

@RunWith(RobolectricTestRunner.class)
public class BatteryReadRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> values = new ArrayList<>();
    /** What the reader reported, in order: "value N", "complete", "error N". */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * One callback is shared by all readers; onProgress is ignored, so events holds only levels,
     * completions and errors.
     */
    private final ReadCallback callback = new ReadCallback() {
        public void onComplete(BluetoothDeviceInfo d) { events.add("complete"); }
        public void onError(BluetoothDeviceInfo d, int error) { events.add("error " + error); }
        public void onValue(BluetoothDeviceInfo d, int v) { values.add(v); events.add("value " + v); }
        public void onProgress(BluetoothDeviceInfo d, int p) {}
    };

    @Before
    public void noDeviceListYet() {
        // Cleared so no device list left by another test in the same process is used by the
        // readers here.
        InfoWidget.devices = null;
    }

    private List<Integer> levels(String line) {
        values.clear();
        events.clear();
        // Marked busy before each line, so the later ready assertions show that handling the line
        // freed the reader.
        RfcommConnection.ready = false;
        new RfcommConnection(app, false, callback).handleAtCommand(line);
        // Returns the shared list itself, so each result is only valid until the next call clears
        // it.
        return values;
    }

    @Test
    public void headsetAtLinesGiveOneLevelAndFreeTheNextRead() {
        // Level 5 of this line maps to 60, and level 9 on the next line maps to 100.
        assertEquals(Arrays.asList(60), levels("AT+IPHONEACCEV=2,1,5,2,0"));
        assertEquals(Arrays.asList(100), levels("AT+IPHONEACCEV=1,1,9"));
        assertTrue(RfcommConnection.ready);
        assertEquals(Arrays.asList(85), levels("AT+BIEV=2,85"));
        assertTrue(RfcommConnection.ready);
        // No level is expected for indicator 1; only indicator 2 carried a level on the line
        // above.
        assertEquals(Collections.emptyList(), levels("AT+BIEV=1,1"));
        assertEquals(Arrays.asList(60), levels("AT+CSRBATT=5"));
        // The last levels call cleared events, so this checks only the CSRBATT line: one value,
        // then one completion.
        assertEquals(Arrays.asList("value 60", "complete"), events);
        assertTrue(RfcommConnection.ready);
    }

    @Test
    public void earbudPacketGivesHigherBudAndOpensBudsWindow() {
        byte[] pk = {(byte) 0xFD, 0, 0, 0x60, 0, 70, 80, 0, 0, 0, 50};
        new RfcommConnection(app, false, callback).handleTwsPacket(pk, "Buds");
        assertEquals(Arrays.asList(80), values);
        // The window is started on the application context, so it is taken from the application's
        // shadow.
        Intent win = shadowOf(app).getNextStartedActivity();
        assertEquals("mag.samsung.buds", win.getAction());
        assertEquals(50, win.getIntExtra("budC", 0));
    }

    @Test
    public void vendorGattCharacteristicIsReadAtItsOffset() {
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        BluetoothGattService s = new BluetoothGattService(UUID.fromString("0000FEE0-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString("00000006-0000-3512-2118-0009af100700"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(new byte[]{1, 75});
        s.addCharacteristic(c);
        // The interceptor adds the vendor service to every GATT object the reader opens, so
        // service discovery finds the characteristic.
        shadowOf(dev).setGattConnectionInterceptor(g -> shadowOf(g).addDiscoverableService(s));
        new GattBatteryReader(app, callback).start(new BluetoothDeviceInfo(dev));
        // Nothing is reported before the connection comes up; the reader waits for the callback
        // fired below.
        assertEquals(Collections.emptyList(), events);
        BluetoothGatt g = shadowOf(dev).getBluetoothGatts().get(0);
        // Status 0 is GATT success; with no looper idling after it, discovery and the read must
        // complete within this call.
        shadowOf(g).getGattCallback().onConnectionStateChange(g, 0, BluetoothProfile.STATE_CONNECTED);
        // The stored bytes are 1 and 75; the level comes from the second byte, not the first.
        assertEquals(Arrays.asList("value 75", "complete"), events);
    }

    /** A hands-free read as BatteryBTService starts one; waits until the reader is free again. */
    private List<String> trackerRead(BluetoothDevice dev) throws InterruptedException {
        // Cleared first because the returned list is the same shared one.
        events.clear();
        // A HEADSET proxy is installed before each read, because the tracker asks for one and
        // closes it afterwards.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        new BluetoothBatteryTracker(app, callback, false).start(new BluetoothDeviceInfo(dev));
        // Polls up to 100 times 20 ms, about 2 s, for ready to be set again; the extra 500 ms lets
        // late events arrive before the list is returned.
        for (int n = 0; n < 100 && !RfcommConnection.ready; n++) Thread.sleep(20);
        Thread.sleep(500);
        return events;
    }

    @Test
    public void failedConnectReportsOneErrorAndFreesTheNextRead() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        RfcommConnection.ready = true;
        BluetoothDevice dev = adapter.getRemoteDevice("00:11:22:33:44:77");
        // A socket for the same service record the tracker asks for, so the test can inspect and
        // feed it.
        BluetoothSocket socket = dev.createRfcommSocketToServiceRecord(BatteryBTService.defaultChannel);
        assertEquals(Arrays.asList("error 8"), trackerRead(dev)); // not paired
        assertFalse(socket.isConnected());
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET)); // closed after use
        // Now bonded, so the second read gets past the pairing check and fails at the socket
        // instead.
        shadowOf(dev).setBondState(BluetoothDevice.BOND_BONDED);
        socket.close(); // out of range: the socket does not connect, so the line waiting in it is never read
        shadowOf(socket).getInputStreamFeeder().write("AT+IPHONEACCEV=1,1,5\r\n".getBytes());
        assertEquals(Arrays.asList("error 9"), trackerRead(dev));
        // The failed read must still free the reader for the next one.
        assertTrue(RfcommConnection.ready);
    }
}
