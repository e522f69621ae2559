/*
 * Robolectric tests of the app's home-screen widgets and of the battery-read service behind them.
 * setUp gives two bonded devices with an alias, a class and one UUID each, marks Buds connected at
 * 70 percent, resets InfoWidget's static device list and position, and refreshes
 * BluetoothDeviceUtils, so every test starts from the same list. Widgets are placed through the
 * ShadowAppWidgetManager and clicked through the views it inflates. Battery reads go through read,
 * which writes an AT line to the device's RFCOMM socket and runs BatteryBTService until it
 * broadcasts a level. The Launcher shadow and BatteryFragmentTest.SlowHeadset apply to every test
 * here.
 */
package mag.com.bluetoothwidget.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelUuid;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import app.fragments.BatteryFragmentTest;
import app.fragments.BluetoothDeviceUtils;
import app.fragments.HelpFragment;
import mag.com.bluetoothwidget.free.batt.service.BatteryBTService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetsTest.Launcher.class, BatteryFragmentTest.SlowHeadset.class})
public class WidgetsTest {
    /** A launcher applies a provider-wide update to each placed widget of the provider. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards to the per-id update for every id the shadow holds for that provider, so a
            // provider-wide update redraws each widget the test created.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    // Instance fields are set up again for each test method, so each test gets the application and
    // widget manager of its own run.
    Application app = RuntimeEnvironment.getApplication();
    ShadowAppWidgetManager awm = shadowOf(AppWidgetManager.getInstance(app));
    // The device setUp marks as connected with battery 70; tests compare the started service's
    // device extra against it.
    BluetoothDevice buds;

    // Builds a bonded device at addr with alias name and class cls, and gives it one UUID made by
    // putting the four hex digits into the base form, e.g. 110B gives
    // 0000110B-0000-1000-8000-00805F9B34FB; the device is added to set, which the caller then
    // gives to the adapter.
    BluetoothDevice dev(Set<BluetoothDevice> set, String addr, String name, int cls, String uuid) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
        shadowOf(d).setAlias(name);
        shadowOf(d).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, cls)));
        shadowOf(d).setUuids(new ParcelUuid[]{ParcelUuid.fromString("0000" + uuid + "-0000-1000-8000-00805F9B34FB")});
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED); // a bonded device says so, as on a phone
        set.add(d);
        return d;
    }

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // LinkedHashSet keeps insertion order, so Buds is the first bonded device and Set the
        // second, and position 0 means Buds.
        Set<BluetoothDevice> s = new LinkedHashSet<>();
        buds = dev(s, "00:11:22:33:44:55", "Buds", 0x240404, "110B");
        dev(s, "00:11:22:33:44:66", "Set", 0x240404, "111E");
        shadowOf(buds).setBatteryLevel(70);
        shadowOf(buds).setConnected(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(s);
        // devices and position are static, so they are cleared here to keep one test's list and
        // selection out of the next.
        InfoWidget.devices = null;
        InfoWidget.position = 0;
        // Refreshed only after the adapter's bonded set is in place, so the shared list holds Buds
        // and Set.
        BluetoothDeviceUtils.refreshDevices(app);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    // Runs the main looper after the click so the broadcast or start it posts is handled before
    // the caller asserts.
    void click(int widget, int view) {
        awm.getViewFor(widget).findViewById(view).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void touch(View v) {
        Rect r = new Rect();
        // getDrawingRect gives the view's own coordinates, and the offset turns them into root
        // coordinates, so the centre point lands on the view when the root dispatches it as a
        // finger would.
        v.getDrawingRect(r);
        ((ViewGroup) v.getRootView()).offsetDescendantRectToMyCoords(v, r);
        for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            v.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, a, r.centerX(), r.centerY(), 0));
    }

    @Test
    public void infoWidgetShowsDeviceAndItsTapsWork() throws Exception {
        // With devices cleared, creating the widget makes it load the list itself, as after a cold
        // start.
        InfoWidget.devices = null; // a fresh process
        int id = awm.createWidget(InfoWidget.class, R.layout.info_layout);
        View v = awm.getViewFor(id);
        assertEquals("Buds", text(v, R.id.name));
        assertEquals("70", text(v, R.id.battery));
        assertEquals(View.VISIBLE, v.findViewById(R.id.image_device_one_state).getVisibility());
        // The icon is compared by the resource id it was created from.
        assertEquals(R.mipmap.ic_a2dp, shadowOf(((ImageView) v.findViewById(R.id.bluetoothicon)).getDrawable()).getCreatedFromResId());
        click(id, R.id.touchBattery);
        // Waits 1.3 s of wall time after the tap before taking the next started service.
        Thread.sleep(1300);
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(buds, svc.getParcelableExtra("device.extra"));
        assertTrue(svc.getBooleanExtra("device.new", false));
        // The widget then shows 80 for the reported 7, so a level n is shown as (n + 1) * 10: 7
        // gives 80.
        read(svc, "AT+IPHONEACCEV=1,1,7");
        assertEquals("80", text(awm.getViewFor(id), R.id.battery));
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // A HEADSET proxy is registered on the adapter; until buds is added to it as connected,
        // the tap leaves progrBar visible.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        InfoWidget.devices = null; // the process restarted; the widget still shows
        click(id, R.id.headBattIconA);
        assertEquals(View.VISIBLE, awm.getViewFor(id).findViewById(R.id.progrBar).getVisibility());
        shadowOf(headset).addDevice(buds, BluetoothProfile.STATE_CONNECTED);
        // Running messages queued up to 5 s ahead lets the widget see the connected headset, hide
        // progrBar and set connectHeadset on the first device.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, awm.getViewFor(id).findViewById(R.id.progrBar).getVisibility());
        assertTrue(InfoWidget.devices[0].connectHeadset);
        // With the adapter off, the phone battery tap shows the start_bluetooth toast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(id, R.id.phoneBatt);
        assertTrue(ShadowToast.showedCustomToast(app.getString(R.string.start_bluetooth), R.id.toast_text));
    }

    @Test
    public void nameTapShowsDeviceListPopup() {
        int id = awm.createWidget(InfoWidget.class, R.layout.info_layout);
        click(id, R.id.touchList);
        // The popup is a window added through the WindowManager, so the newest view in the
        // shadow's list is taken as the popup.
        ShadowWindowManagerImpl wm = (ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class));
        View popup = wm.getViews().get(wm.getViews().size() - 1);
        assertEquals(2, ((ListView) popup.findViewById(R.id.listDevices)).getAdapter().getCount());
        touch(popup.findViewById(R.id.txt_title));
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(5, help.getIntExtra("keystart", 0));
        assertTrue(HelpFragment.useTopicTen);
        // Only one activity may start from the title touch; a null here proves nothing followed
        // the help start.
        assertNull(shadowOf(app).getNextStartedActivity());
        // A second tap opens a new popup, taken again as the newest window view, for the status
        // and close rows.
        click(id, R.id.touchList);
        popup = wm.getViews().get(wm.getViews().size() - 1);
        touch(popup.findViewById(R.id.txt_stt_info));
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("keystart", 0));
        touch(popup.findViewById(R.id.txt_close));
        assertFalse(wm.getViews().contains(popup));
    }

    /** Runs the battery read that a tap started; the headset answers with the AT line. */
    ServiceController<BatteryBTService> read(Intent svc, String at) throws Exception {
        BluetoothDevice d = svc.getParcelableExtra("device.extra");
        // The AT line with its CRLF ending is written to the input of an RFCOMM socket for the
        // device before the service starts, so the line is already waiting when it reads.
        BluetoothSocket socket = d.createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).getInputStreamFeeder().write((at + "\r\n").getBytes());
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1.
        ServiceController<BatteryBTService> s = Robolectric.buildService(BatteryBTService.class, svc).create().startCommand(0, 1);
        // the service broadcasts the level once it has stored it and redrawn the widgets
        for (int n = 0; n < 250 && Arrays.stream(shadowOf(app).getBroadcastIntents().toArray(new Intent[0]))
                .noneMatch(i -> i.getIntExtra("btMessage", 0) == 7576); n++)
            Thread.sleep(20);
        // The wait above gives up after 250 tries of 20 ms, about 5 s, without failing; this
        // looper run then lets the broadcast's receivers redraw before the caller asserts.
        ShadowLooper.idleMainLooper();
        return s;
    }

    void level(int value, int posic) {
        // Sends the level broadcast the service sends, with btMessage 7576, a level and the device
        // slot posic_dev.
        app.sendBroadcast(new Intent("mag.com.battery.level").putExtra("btMessage", 7576).putExtra("level", value).putExtra("posic_dev", posic));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void batteryWidgetShowsLevelAndTapStartsRead() throws Exception {
        int id = awm.createWidget(InfoWidgetBat.class, R.layout.widget_layout_bat);
        // Calls onEnabled on the provider the shadow made, as for the first widget of a provider;
        // the receiver count at the end depends on it.
        awm.getAppWidgetProviderFor(id).onEnabled(app);
        View v = awm.getViewFor(id);
        assertEquals("Buds", text(v, R.id.nameBTDevices));
        assertEquals("70%", text(v, R.id.textView1));
        click(id, R.id.batteryLayout);
        // The battery layout stays hidden while a read runs and comes back once the level arrives.
        assertEquals(View.GONE, v.findViewById(R.id.batteryLayout).getVisibility());
        Thread.sleep(800);
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(buds, svc.getParcelableExtra("device.extra"));
        // Level 4 becomes 50% here, by the same (n + 1) * 10 rule: (4 + 1) * 10 = 50.
        read(svc, "AT+IPHONEACCEV=1,1,4");
        assertEquals("50%", text(v, R.id.textView1));
        assertEquals(View.VISIBLE, v.findViewById(R.id.batteryLayout).getVisibility());
        // on a device each broadcast reaches a fresh provider; one level receiver stays registered
        new InfoWidgetBat().onReceive(app, new Intent(app, InfoWidgetBat.class).setAction("mag.com.bluetoothwidget.free.InfoWidget.ACTION_WIDGET_BATTERY"));
        // Counts registered receivers whose class is nested in InfoWidgetBat; after onEnabled and
        // a fresh provider's onReceive there must still be exactly one.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver.getClass().getEnclosingClass() == InfoWidgetBat.class).count());
    }

    @Test
    public void readOfAHeadsetWithoutWidgetSlotIsReportedAndEndsItsPolling() throws Exception {
        int id = awm.createWidget(InfoWidgetBatsmall.class, R.layout.widget_layout_bat_small);
        awm.getAppWidgetProviderFor(id).onEnabled(app);
        // paired after the widgets' device list was read, so no slot holds it
        Set<BluetoothDevice> bonded = new LinkedHashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        // Its address is not in the list refreshed in setUp, so a level read for it has no widget
        // slot.
        BluetoothDevice added = dev(bonded, "00:11:22:33:44:77", "New", 0x240404, "110B");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        // The read intent is built directly, since no widget shows this device to tap.
        ServiceController<BatteryBTService> s = read(new Intent(app, BatteryBTService.class).putExtra("device.extra", added), "AT+IPHONEACCEV=1,1,4");
        // The level 50 is still broadcast, while the small widget keeps showing the 70% of Buds.
        assertTrue(Arrays.stream(shadowOf(app).getBroadcastIntents().toArray(new Intent[0])).anyMatch(i -> i.getIntExtra("level", 0) == 50));
        assertEquals("70%", text(awm.getViewFor(id), R.id.textView1));
        // the service stops itself after the value; its battery-check polling ends with it
        s.destroy();
        // pollExecutor is a field of the service read by reflection; its shutdown after destroy
        // shows the polling ended.
        assertTrue(((ExecutorService) ReflectionHelpers.getField(s.get(), "pollExecutor")).isShutdown());
    }

    @Test
    public void readOnAndroid8GoesForeground() {
        // SDK_INT is saved here and restored in finally, so later tests in the same sandbox see
        // the real value.
        int sdk = Build.VERSION.SDK_INT;
        // O_MR1 is API 27, an Android 8 level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        try {
            ServiceController<BatteryBTService> s = Robolectric.buildService(BatteryBTService.class,
                    new Intent().putExtra("device.extra", BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"))).create().startCommand(0, 1);
            // The notification passed to startForeground must carry id 456154.
            assertEquals(456154, shadowOf(s.get()).getLastForegroundNotificationId());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void smallWidgetShowsLevelAndTapOpensApp() {
        int id = awm.createWidget(InfoWidgetBatsmall.class, R.layout.widget_layout_bat_small);
        awm.getAppWidgetProviderFor(id).onEnabled(app);
        View v = awm.getViewFor(id);
        assertEquals("70%", text(v, R.id.textView1));
        // btMessage 7577 carries a progress value; while it is reported the widget hides its
        // battery layout.
        app.sendBroadcast(new Intent("mag.com.battery.level").putExtra("btMessage", 7577).putExtra("progress", 30));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, v.findViewById(R.id.batteryLayout).getVisibility());
        level(40, 0);
        assertEquals("40%", text(v, R.id.textView1));
        assertEquals(View.VISIBLE, v.findViewById(R.id.batteryLayout).getVisibility());
        // A level for slot 1 leaves this widget unchanged, because it shows slot 0.
        level(10, 1);
        assertEquals("40%", text(v, R.id.textView1));
        click(id, R.id.myLayoutSmall);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
