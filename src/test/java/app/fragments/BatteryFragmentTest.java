/*
 * Robolectric tests that drive MainActivity's tabs against one shadow bonded device at ADDR, with
 * shadow headset and A2DP proxies. A check tap starts BatteryBTService from a timer. The helpers
 * wait for that start with a real-time poll, run the service by hand, then read the level from
 * yourBattery and InfoWidget.devices. SlowHeadset and SlowA2dp make connects pass through
 * intermediate states, so the status taps can be followed until they settle.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothHeadset;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import devicelist.DeviceInfo;
import mag.com.bluetoothwidget.free.InfoWidget;
import mag.com.bluetoothwidget.free.MainActivity;
import mag.com.bluetoothwidget.free.R;
import mag.com.bluetoothwidget.free.batt.service.BatteryBTService;
import mag.com.bluetoothwidget.free.batt.speak.SettingSpeak;
import preferences.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class BatteryFragmentTest {
    private static final String ADDR = "00:11:22:33:44:55";
    private Application app;
    private BluetoothDevice dev;
    private BluetoothHeadset headset;
    private BluetoothA2dp a2dp;

    @Before
    public void setUp() {
        // InfoWidget holds static state that would otherwise carry a device list over from an
        // earlier test, so it is reset here.
        InfoWidget.devices = null;
        InfoWidget.position = 0;
        app = RuntimeEnvironment.getApplication();
        // Grants the Bluetooth connect and scan permissions up front for every test.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        dev = adapter.getRemoteDevice(ADDR);
        shadowOf(dev).setName("Buds");
        shadowOf(dev).setAlias("Buds");
        shadowOf(dev).setBondState(BluetoothDevice.BOND_BONDED);
        // The tests read results at index 0 and rely on this being the only bonded device.
        shadowOf(adapter).setBondedDevices(Collections.singleton(dev));
        // Builds the proxy objects without a framework service. getProfileProxy then hands back
        // these instances, so the tests can add and remove devices on them directly.
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
    }

    private void setDevice(int cls, String... uuids) {
        // BluetoothClass is built through its int constructor by reflection from the class value
        // the test passes.
        shadowOf(dev).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, cls)));
        ParcelUuid[] p = new ParcelUuid[uuids.length];
        // Each short id is padded into the full 128-bit form: "111E" becomes
        // 0000111E-0000-1000-8000-00805F9B34FB.
        for (int i = 0; i < uuids.length; i++) p[i] = ParcelUuid.fromString("0000" + uuids[i] + "-0000-1000-8000-00805F9B34FB");
        shadowOf(dev).setUuids(p);
    }

    private Activity startApp() {
        // setup runs create, start and resume. Idling one simulated second then lets delayed posts
        // from start-up run.
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return a;
    }

    /** Taps check_battery and runs BatteryBTService from the intent the tab started. */
    private ServiceController<BatteryBTService> checkBattery(Activity a) throws Exception {
        a.findViewById(R.id.check_battery).performClick();
        // Creates the service from that intent and runs one startCommand (flags 0, startId 1)
        // directly in the test.
        return Robolectric.buildService(BatteryBTService.class, startedCheck()).create().startCommand(0, 1);
    }

    /** The BatteryBTService start a check tap makes on its timer, or null after 5 s. */
    private Intent startedCheck() throws Exception {
        Intent i = null;
        // Polls in real time, 20 ms at a time for up to 250 tries, because the start comes from a
        // timer rather than the paused main looper. Starts of other services are consumed and
        // skipped.
        for (int n = 0; n < 250 && (i == null || !BatteryBTService.class.getName().equals(i.getComponent().getClassName())); n++) {
            Thread.sleep(20);
            i = shadowOf(app).getNextStartedService();
        }
        return i;
    }

    private boolean reported() {
        // Scans a snapshot of the broadcasts sent so far for btMessage 7576, the level report
        // MessageReceiver also listens for.
        for (Intent b : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) if (b.getIntExtra("btMessage", 0) == 7576) return true;
        return false;
    }

    private String shown(Activity a) {
        // Idles the main looper first so the broadcasts already sent have updated the tab.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) a.findViewById(R.id.yourBattery)).getText().toString();
    }

    @Test
    public void rfcommReadShowsLevelOnTabAndWidget() throws Exception {
        // A device with a class and three service ids. Its level comes from the socket input fed
        // below, which the test expects to produce 60%.
        setDevice(0x240404, "111E", "1108", "110B");
        Activity a = startApp();
        BluetoothSocket socket = dev.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The lines are written into the shadow socket's input before the check starts, so the
        // read finds them waiting.
        shadowOf(socket).getInputStreamFeeder().write("AT+BRSF=959\r\nAT+IPHONEACCEV=2,1,5,2,0\r\n".getBytes());
        checkBattery(a);
        // Waits up to 250 polls of 20 ms for the level report before checking the tab.
        for (int n = 0; n < 250 && !reported(); n++) Thread.sleep(20);
        assertEquals("60%", shown(a));
        assertEquals(app.getString(R.string.lvl_profile), ((TextView) a.findViewById(R.id.lvl_state)).getText().toString());
        assertEquals(60, InfoWidget.devices[0].batteryLevel);
    }

    /**
     * A BLE device offering service and characteristic; its two GATT connections (service, reader) come up.
     * The devices in meanwhile are started on the service before the first connection comes up.
     */
    private Activity checkGatt(String service, String characteristic, BluetoothDevice... meanwhile) throws Exception {
        // A class with no service ids, so this device takes the GATT path the helper sets up.
        setDevice(0x1F00);
        BluetoothGattService s = new BluetoothGattService(UUID.fromString("0000" + service + "-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString("0000" + characteristic + "-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // A single-byte value of 75, which the tests expect to see as 75%.
        c.setValue(new byte[]{75});
        s.addCharacteristic(c);
        // Every GATT connection made to dev gets s to discover.
        shadowOf(dev).setGattConnectionInterceptor(g -> shadowOf(g).addDiscoverableService(s));
        Activity a = startApp();
        ServiceController<BatteryBTService> svc = checkBattery(a);
        // Extra start commands with startId 2, each carrying another device in device.extra, sent
        // before any connection comes up.
        for (BluetoothDevice d : meanwhile) svc.withIntent(new Intent().putExtra("device.extra", d)).startCommand(0, 2);
        // Each round reports CONNECTED with status 0 on the newest GATT object of dev, so the
        // second round reaches the connection opened after the first.
        for (int n = 0; n < 2; n++) {
            List<BluetoothGatt> gs = shadowOf(dev).getBluetoothGatts();
            BluetoothGatt g = gs.get(gs.size() - 1);
            shadowOf(g).getGattCallback().onConnectionStateChange(g, 0, BluetoothProfile.STATE_CONNECTED);
        }
        return a;
    }

    @Test
    public void gattReadShowsLevel() throws Exception {
        Activity a = checkGatt("180F", "2A19");
        assertEquals("75%", shown(a));
        assertEquals(75, InfoWidget.devices[0].batteryLevel);
    }

    @Test
    public void gattReadFollowsItsOwnDeviceAndClosesTheServiceConnection() throws Exception {
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        Activity a = checkGatt("180F", "2A19", other);
        assertEquals("75%", shown(a));
        assertTrue(shadowOf(shadowOf(dev).getBluetoothGatts().get(0)).isClosed());
        // a connection attempt that fails is closed as well
        checkBattery(a);
        List<BluetoothGatt> gs = shadowOf(dev).getBluetoothGatts();
        BluetoothGatt g = gs.get(gs.size() - 1);
        // A non-zero status with DISCONNECTED makes the attempt fail; the test then only requires
        // that this object be closed.
        shadowOf(g).getGattCallback().onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(g).isClosed());
    }

    @Test
    public void readWithoutBatteryServiceTimesOutAsUnknown() throws Exception {
        // Service and characteristic ids other than those in gattReadShowsLevel. The extra 10
        // simulated seconds let the tab's waiting state time out on the main looper.
        Activity a = checkGatt("180A", "2A29");
        assertEquals("? %", shown(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("???", shown(a));
    }

    @Test
    public void checkStartsAfterTheScreenIsLeft() throws Exception {
        setDevice(0x240404, "111E");
        // tapping the level bar, or check battery, then leaving the app at once (destroyed
        // straight away: the activity's onStop runs a System.gc that can outlast the 500 ms)
        for (int view : new int[]{R.id.level_progress, R.id.check_battery}) {
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            while (shadowOf(app).getNextStartedService() != null) ;
            c.get().findViewById(view).performClick();
            c.destroy();
            Intent i = startedCheck();
            assertNotNull(i);
            assertEquals(BatteryBTService.class.getName(), i.getComponent().getClassName());
            assertEquals(ADDR, i.<BluetoothDevice>getParcelableExtra("device.extra").getAddress());
        }
    }

    @Test
    public void unknownLevelAndMissingEntryOnTheTab() {
        setDevice(0x240404, "111E");
        Activity a = startApp();
        // Sent directly with btMessage 7576, level -1 and position 0; the tab shows "??%" and the
        // entry keeps -1.
        app.sendBroadcast(new Intent("mag.com.battery.level").putExtra("btMessage", 7576).putExtra("level", -1).putExtra("posic_dev", 0));
        assertEquals("??%", shown(a));
        assertEquals(-1, InfoWidget.devices[0].batteryLevel);
        // a profile change announced while the entry is missing, or the list is empty
        for (DeviceInfo[] devices : new DeviceInfo[][]{{null}, {}}) {
            InfoWidget.devices = devices;
            app.sendBroadcast(new Intent("mag.com.net.connect").putExtra("btMessage", "STATE_CONNECT"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, a.findViewById(R.id.progBarLeft).getVisibility());
        }
    }

    /** A headset that takes a while to connect and to disconnect, as a real one does. */
    @Implements(BluetoothHeadset.class)
    public static class SlowHeadset extends ShadowBluetoothHeadset {
        /**
         * Leaves the device CONNECTING instead of connecting at once; the test moves it to
         * CONNECTED by hand.
         */
        @Implementation
        protected boolean connect(BluetoothDevice d) {
            addDevice(d, BluetoothProfile.STATE_CONNECTING);
            return true;
        }

        @Implementation
        protected boolean disconnect(BluetoothDevice d) {
            // Leaves the device DISCONNECTING; the test removes it by hand to finish.
            addDevice(d, BluetoothProfile.STATE_DISCONNECTING);
            return true;
        }
    }

    /** The same for A2DP. */
    @Implements(BluetoothA2dp.class)
    public static class SlowA2dp extends ShadowBluetoothA2dp {
        /**
         * Only connect is replaced; disconnect keeps the default shadow behaviour.
         */
        @Implementation
        protected boolean connect(BluetoothDevice d) {
            addDevice(d, BluetoothProfile.STATE_CONNECTING);
            return true;
        }
    }

    private int icon(Activity a, int id) {
        // Returns the resource id the ImageView's drawable was created from, to tell the status
        // icons apart.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    @Config(shadows = {SlowHeadset.class, SlowA2dp.class})
    public void statusTapsFollowEachProfileUntilItSettles() {
        setDevice(0x240404, "111E", "1108", "110B");
        Activity a = startApp();
        // The tap connects the headset, which stays CONNECTING, so the progress bar shows.
        a.findViewById(R.id.statusA).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.progBarLeft).getVisibility());
        shadowOf(headset).addDevice(dev, BluetoothProfile.STATE_CONNECTED);
        // Five simulated seconds let HeadsetConnector's 5 s re-read run and see CONNECTED, which
        // clears busy and hides the progress bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, a.findViewById(R.id.progBarLeft).getVisibility());
        assertEquals(R.drawable.sett_eng_badge_idle, icon(a, R.id.statusA));
        // a disconnect passes through DISCONNECTING; once it settles the next tap connects again
        a.findViewById(R.id.statusA).performClick();
        // removeDevice completes the disconnect, so the next re-read sees DISCONNECTED.
        shadowOf(headset).removeDevice(dev);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(R.drawable.sett_eng_badge_fire, icon(a, R.id.statusA));
        a.findViewById(R.id.statusA).performClick();
        assertEquals(BluetoothProfile.STATE_CONNECTING, headset.getConnectionState(dev));
        // Removed again so the headset profile is idle before the A2DP part.
        shadowOf(headset).removeDevice(dev);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // an A2DP connect in progress is not lost when the tab re-reads the headset profile
        a.findViewById(R.id.statusB).performClick();
        a.findViewById(R.id.btn1).performClick();
        a.findViewById(R.id.btn0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(a2dp).addDevice(dev, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(R.drawable.sett_eng_btnsvirkl_idle, icon(a, R.id.statusB));
    }

    @Test
    public void microphoneOpensSettingSpeak() {
        // commit writes at once, so the setting is in place before the activity reads it.
        PreferenceHelper.getPreferences(app).edit().putBoolean("switchspeak", true).commit();
        setDevice(0x240404, "111E");
        Activity a = startApp();
        View mic = a.findViewById(R.id.microphoneView);
        assertEquals(View.VISIBLE, mic.getVisibility());
        mic.performClick();
        assertEquals(SettingSpeak.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
