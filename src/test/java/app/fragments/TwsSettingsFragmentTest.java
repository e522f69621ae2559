/*
 * Covers the earbud tab of MainActivity and its link to TWSService, which scans for BLE
 * advertisements and feeds battery levels back to the tab. setUp grants the Bluetooth permissions,
 * turns the shadow adapter on and declares BLE support, because without it the tab builds none of
 * its controls. Switches on the tab write default preferences and start or stop the service. The
 * scan test starts the service from the intent the tab asked for and injects a result through the
 * callback the service registered.
 */
package app.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mag.com.bluetoothwidget.free.MainActivity;
import mag.com.bluetoothwidget.free.R;
import mag.com.bluetoothwidget.free.tws.TWSService;

@RunWith(RobolectricTestRunner.class)
public class TwsSettingsFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    private Activity openTab() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // btn3 opens the earbud tab. click idles the main looper after each tap so listeners and
        // posted work finish before the assertions run.
        click(a, R.id.btn3);
        return a;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void switchesAndModesStoreSettings() {
        Activity a = openTab();
        click(a, R.id.sw_tws);
        // Turning the service switch on both stores startLEService and starts TWSService.
        assertTrue(prefs.getBoolean("startLEService", false));
        assertEquals(TWSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        click(a, R.id.sw_mode);
        click(a, R.id.sw_pop_upWin);
        click(a, R.id.sw_notif);
        // The mode, popup and notification switches each flip their own preference, and
        // tv_mode_mac sets modeAir to 2.
        click(a, R.id.tv_mode_mac);
        assertTrue(prefs.getBoolean("auto_Pair", false));
        assertFalse(prefs.getBoolean("pop_upWin", true));
        assertFalse(prefs.getBoolean("notifShow", true));
        assertEquals(2, prefs.getInt("modeAir", 0));
        // A second tap turns the service off again and stops it.
        click(a, R.id.sw_tws);
        assertFalse(prefs.getBoolean("startLEService", true));
        assertEquals(TWSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void helpPopupStopScanAndLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity a = openTab();
        // With only coarse location granted, opening the tab asks for fine location as the first
        // permission in its request.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        click(a, R.id.pop_mode_ir);
        TextView popup = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup);
        assertEquals(a.getString(R.string.ir_mode), popup.getText().toString());
        // Discovery is started directly on the adapter, so bt_stop_scan must be what ends it
        // before the assertion.
        adapter.startDiscovery();
        click(a, R.id.bt_stop_scan);
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void withoutBleShowsWrongVersion() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Without BLE the tab has no service switch.
        assertNull(openTab().findViewById(R.id.sw_tws));
    }

    /** Advertisement from bonded earbuds: the tab shows levels, unpairs them and mails a report of the bytes. */
    @Test
    public void scanResultShowsLevelsOnTab() {
        // With startLEService already stored, opening the tab starts the service by itself.
        // modeAir 2 matches the value that tv_mode_mac stores.
        prefs.edit().putBoolean("startLEService", true).putInt("modeAir", 2).commit();
        Activity a = openTab();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TWSService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(TWSService.class, started).create().startCommand(0, 1);
        BluetoothDevice dev = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(dev).setName("Pods");
        shadowOf(dev).setCreatedBond(true);
        // The created bond makes the device bonded before the scan result arrives.
        dev.createBond();
        // status 0x20, pods 0x79: right 70, left 90; 0x15: left charging, case 50
        byte[] adv = {11, (byte) 0xFF, 0x4C, 0, 7, 0x19, 1, 2, 3, 0x20, 0x79, 0x15};
        // The service registered its scan callback when it started. The test calls that callback
        // directly with an RSSI of -40, as if the scanner had seen the packet.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(1, new ScanResult(dev, ScanRecord.parseFromBytes(adv), -40, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("90%", text(a, R.id.tv_level_L));
        assertEquals("70%", text(a, R.id.tv_level_R));
        assertEquals("50%", text(a, R.id.tv_level_C));
        assertEquals("Pods", text(a, R.id.tv_device_name));
        assertEquals("00:11:22:33:44:55", text(a, R.id.tv_device_address));
        assertEquals("-40", text(a, R.id.tv_rssi_value));
        click(a, R.id.tv_remove_bt);
        // Tapping remove unpairs the device shown on the tab.
        assertEquals(BluetoothDevice.BOND_NONE, dev.getBondState());
        click(a, R.id.tv_send_mail);
        // The started activity carries the mail intent in EXTRA_INTENT. The report writes
        // advertised bytes as hex with an h suffix, here 07, 19 and 01 from the packet.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("07h, 19h, 01h"));
    }
}
