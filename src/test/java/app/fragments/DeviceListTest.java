/*
 * Drives the devices tab of MainActivity and the static device loader under Robolectric, with a
 * shadow Bluetooth adapter whose bonded set is built by dev. Each test starts from three bonded
 * devices added in setUp, opens the tab through devicesTab, and reads rows back through row, which
 * renders adapter views directly. The tests share InfoWidget's static devices array and position
 * and the preferences written through PreferenceHelper, so setUp must clear the statics before any
 * device is added or the tab is built.
 */
package app.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import devicelist.DeviceInfo;
import mag.com.bluetoothwidget.free.InfoWidget;
import mag.com.bluetoothwidget.free.MainActivity;
import mag.com.bluetoothwidget.free.R;
import preferences.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Keeps insertion order, so the order of the dev calls is the order that the row and slot
     * indexes in the tests expect.
     */
    Set<BluetoothDevice> bonded = new LinkedHashSet<>();

    /**
     * Fakes one bonded device by setting its alias, class and service UUIDs on the shadow. It then
     * hands the whole bonded set to the adapter again, because each setBondedDevices call replaces
     * the earlier set.
     */
    void dev(String addr, String name, int cls, String... uuids) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
        shadowOf(d).setAlias(name);
        shadowOf(d).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, cls)));
        ParcelUuid[] u = new ParcelUuid[uuids.length];
        // Expands each four-digit short id into a full 128-bit UUID on the Bluetooth base UUID, so
        // 110B becomes 0000110B-0000-1000-8000-00805F9B34FB.
        for (int i = 0; i < u.length; i++) u[i] = ParcelUuid.fromString("0000" + uuids[i] + "-0000-1000-8000-00805F9B34FB");
        shadowOf(d).setUuids(u);
        bonded.add(d);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
    }

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // These statics are cleared before the tab or a load reads them, so no slot or selection
        // left by another test carries over.
        InfoWidget.devices = null;
        InfoWidget.position = 0;
        dev("00:11:22:33:44:55", "Buds", 0x240404, "110B", "111E");
        dev("00:11:22:33:44:66", "Phone", 0x5a020c);
        dev("00:11:22:33:44:77", "Laptop", 0x10010c);
    }

    ListView devicesTab() {
        // The mag.position action with keystart 1 opens MainActivity straight on the devices tab.
        // Idling the main looper then runs the work the tab posts while it fills the list.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent("mag.position").putExtra("keystart", 1)).setup().get();
        ShadowLooper.idleMainLooper();
        return a.findViewById(R.id.device_list);
    }

    /**
     * Renders row i with no recycled view and joins name, description, icon resource id and
     * active-marker visibility with '|', so one string equality checks a whole row.
     */
    static String row(ListView lv, int i) {
        View r = lv.getAdapter().getView(i, null, lv);
        return ((TextView) r.findViewById(R.id.device_name)).getText() + "|" + ((TextView) r.findViewById(R.id.device_description)).getText()
                + "|" + shadowOf(((ImageView) r.findViewById(R.id.device_icon)).getDrawable()).getCreatedFromResId()
                + "|" + r.findViewById(R.id.device_active).getVisibility();
    }

    @Test
    public void devicesTabListsBondedDevicesWithIcons() {
        ListView lv = devicesTab();
        assertEquals(3, lv.getAdapter().getCount());
        // Buds carries the A2DP and HFP UUIDs, so its description lists one profile per line and
        // it gets the A2DP icon. The other two have no UUIDs and fall back to a class label.
        assertEquals("Buds|Advanced Audio Distribution (A2DP)\nHands-Free (HFP)|" + R.mipmap.ic_a2dp + "|" + View.GONE, row(lv, 0));
        assertEquals("Phone|PHONE|" + R.mipmap.ic_phone + "|" + View.GONE, row(lv, 1));
        assertEquals("Laptop|COMPUTER|" + R.mipmap.ic_computer + "|" + View.GONE, row(lv, 2));
    }

    @Test
    public void rowTapSelectsAndConnectsDevice() {
        ShadowAppWidgetManager awm = shadowOf(AppWidgetManager.getInstance(app));
        ListView lv = devicesTab();
        // The widget is added after the tab is built, so the row click itself must push the
        // selected device to widgets that already exist.
        int id = awm.createWidget(InfoWidget.class, R.layout.info_layout);
        lv.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, InfoWidget.position);
        assertEquals(1, PreferenceHelper.getPreferences(app).getInt("widget_posic", 0));
        assertEquals("Phone", ((TextView) awm.getViewFor(id).findViewById(R.id.name)).getText().toString());
        Intent sent = null;
        // If several connect broadcasts were sent, this keeps the last one, and that is the one
        // that must carry progress set to true.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if ("mag.com.net.connect".equals(i.getAction())) sent = i;
        assertTrue(sent.getBooleanExtra("progress", false));
    }

    @Test
    public void refreshAndBtUpdateReReadTheList() {
        ListView lv = devicesTab();
        dev("00:11:22:33:44:88", "Watch", 0x000704);
        DeviceListFragment.refreshButton.performClick();
        // The refresh runs after a delay, so the looper is advanced by 300 ms rather than only
        // idled. The Watch added above makes four rows.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(4, lv.getAdapter().getCount());
        // After the refresh the first row shows its active marker, which was GONE before.
        assertTrue(row(lv, 0).endsWith("|" + View.VISIBLE));
        dev("00:11:22:33:44:99", "Mouse", 0x002580);
        // A BT_UPDATE message sent on the connect action, limited to this package, also rebuilds
        // the list and picks up Mouse as the fifth row.
        app.sendBroadcast(new Intent("mag.com.net.connect").setPackage(app.getPackageName()).putExtra("btMessage", "BT_UPDATE"));
        ShadowLooper.idleMainLooper();
        assertEquals(5, lv.getAdapter().getCount());
        // the services' refresh also takes a device bonded after the list was built
        dev("00:11:22:33:44:AA", "Tv", 0x000400);
        // refreshDevices returns the device count and stores it as count_device, with names kept
        // under 0-based keys, so the sixth device, Tv, is name5.
        assertEquals(6, BluetoothDeviceUtils.refreshDevices(app));
        assertEquals(6, PreferenceHelper.getPreferences(app).getInt("count_device", 0));
        assertEquals("Tv", PreferenceHelper.getPreferences(app).getString("name5", null));
    }

    @Test
    public void refreshWithoutBondedDevices() {
        bonded.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        ListView lv = devicesTab();
        DeviceListFragment.refreshButton.performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(0, lv.getAdapter().getCount());
    }

    // rules: the type icon comes from the class and, for audio devices, the best profile; a slot
    // holding another device keeps its icon
    @Test
    public void deviceTypeIconByClassAndProfile() {
        dev("00:11:22:33:44:01", "Hsp", 0x240404, "1108");
        dev("00:11:22:33:44:02", "Hfp", 0x240408, "111E");
        dev("00:11:22:33:44:03", "Watch", 0x000704);
        dev("00:11:22:33:44:04", "Scale", 0x000900);
        dev("00:11:22:33:44:05", "Keys", 0x002540);
        dev("00:11:22:33:44:06", "Mouse", 0x002580);
        dev("00:11:22:33:44:07", "Combo", 0x0025C0);
        // The three setUp devices plus the seven added here give 10. The want array lists the
        // expected icons in the same bonded order, so Combo ends up with the keyboard icon like
        // Keys.
        assertEquals(10, BluetoothDeviceUtils.loadBondedDevices(" "));
        int[] want = {R.mipmap.ic_a2dp, R.mipmap.ic_phone, R.mipmap.ic_computer, R.mipmap.ic_hsp, R.mipmap.ic_hfp,
                R.mipmap.ic_wearable, R.mipmap.ic_health, R.mipmap.ic_keyboard, R.mipmap.ic_mouse, R.mipmap.ic_keyboard};
        for (int i = 0; i < want.length; i++) assertEquals(InfoWidget.devices[i].name, want[i], InfoWidget.devices[i].iconRes);
    }

    @Test
    public void slotOfAnotherDeviceKeepsItsIcon() {
        DeviceInfo kept = new DeviceInfo();
        kept.address = "00:11:22:33:44:66";
        kept.iconRes = R.mipmap.ic_phone;
        InfoWidget.devices = new DeviceInfo[]{kept};
        // Slot 0 is filled by Buds in bonded order but already holds the Phone's address, so
        // ic_phone stays there instead of ic_a2dp. Laptop at index 2 shows that the rest of the
        // list still loads in order.
        BluetoothDeviceUtils.loadBondedDevices(" ");
        assertEquals(R.mipmap.ic_phone, InfoWidget.devices[0].iconRes);
        assertEquals("Laptop", InfoWidget.devices[2].name);
    }
}
