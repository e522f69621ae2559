/*
 * Tests TWSService's handling of BLE advertisements, and the notification and popups that show
 * earbud levels. setUp grants the scan and connect permissions, turns the adapter on, clears the
 * static flags of MainActivity and BatteryBTService's overlay view, and stores the preferences the
 * service reads. It then starts the service so that its scan callback is registered. scan wraps a
 * payload in a manufacturer-specific record, calls that callback directly and returns the
 * broadcast the service sent, if any. The modeAir preference chooses between byte mode (1) and
 * nibble mode (2).
 */
package mag.com.bluetoothwidget.free.tws;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import mag.com.bluetoothwidget.free.MainActivity;
import mag.com.bluetoothwidget.free.R;
import mag.com.bluetoothwidget.free.batt.service.BatteryBTService;

@RunWith(RobolectricTestRunner.class)
public class TwsServiceTest {
    // byte mode: right 0x50 = 80, left 0xD5 = 85 charging, case 0x64 = 100, case flags 8
    private static final byte[] BYTES = {7, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x50, (byte) 0xD5, 0x64, 8};
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private BluetoothDevice dev;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(dev).setName("Pods");
        // These static flags persist across tests, so all are set to false to start with no main
        // activity alive.
        MainActivity.isCreated = MainActivity.inForeground = MainActivity.isResumed = MainActivity.needsReload = false;
        BatteryBTService.twsWidgetView = null;
        // commit rather than apply, so the values are stored before the service starts on the next
        // line.
        prefs.edit().putBoolean("startLEService", true).putInt("modeAir", 1).putBoolean("pop_upWin", false).commit();
        Robolectric.buildService(TWSService.class).create().startCommand(0, 1);
    }

    /** Delivers an advertisement with this 0x004C payload; returns the broadcast it made, or null. */
    private Intent scan(int rssi, byte... data) {
        // Record layout: a length byte covering type and data, type 0xFF, two company id bytes low
        // byte first with 0x4C then 0, then the payload; 16 payload bytes give an array of 20 and
        // adv[0] = 19.
        byte[] adv = new byte[data.length + 4];
        adv[0] = (byte) (data.length + 3);
        adv[1] = (byte) 0xFF;
        adv[2] = 0x4C;
        System.arraycopy(data, 0, adv, 4, data.length);
        // Broadcasts are counted before the callback, so a scan that sends nothing returns null
        // rather than an older intent.
        int before = shadowOf(app).getBroadcastIntents().size();
        // The first scan callback the service registered is called directly with a ScanResult for
        // dev at the given rssi.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(1, new ScanResult(dev, ScanRecord.parseFromBytes(adv), rssi, 0));
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.size() > before ? sent.get(sent.size() - 1) : null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Whether the overlay window lets key and back input reach the app underneath. */
    private static boolean notFocusable(View overlay) {
        return (((WindowManager.LayoutParams) overlay.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0;
    }

    private static void touch(View v, int action, float y) {
        // Down and event time are both now and x stays at 10, so only y changes during a drag.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
    }

    @Test
    public void notificationShowsLevels() {
        scan(-40, BYTES);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification's custom content view is inflated into a throwaway parent so its texts
        // can be read.
        View v = shadowOf(nm).getNotification(456417).contentView.apply(app, new FrameLayout(app));
        assertEquals("85%", text(v, R.id.left_txt));
        assertEquals("80%", text(v, R.id.right_txt));
        assertEquals("100%", text(v, R.id.case_txt));
    }

    @Test
    public void popupShowsLevelsDragsAndClosesOnTap() {
        prefs.edit().putBoolean("pop_upWin", true).commit();
        scan(-40, BYTES); // case flags 8: the case is open
        scan(-40, BYTES);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(TwsWin.class.getName(), start.getComponent().getClassName());
        // Built from the recorded start intent; only after setup does a further scan fill
        // BatteryBTService.twsWidgetView.
        ActivityController<TwsWin> c = Robolectric.buildActivity(TwsWin.class, start).setup();
        scan(-40, BYTES);
        View w = BatteryBTService.twsWidgetView;
        assertTrue(w.isAttachedToWindow());
        assertTrue(notFocusable(w));
        assertEquals("85%", text(w, R.id.lefev_left));
        assertEquals("80%", text(w, R.id.lefev_right));
        assertEquals("100%", text(w, R.id.lefev_case));
        assertEquals("Pods", text(w, R.id.lefev_name));
        View bar = w.findViewById(R.id.apTouchBar);
        // A 30 px drag on the touch bar; the saved apCurrentY is half the screen height plus 30,
        // so the popup starts centred and moves by the drag.
        touch(bar, MotionEvent.ACTION_DOWN, 0);
        touch(bar, MotionEvent.ACTION_MOVE, 30);
        touch(bar, MotionEvent.ACTION_UP, 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DisplayMetrics m = new DisplayMetrics();
        c.get().getWindowManager().getDefaultDisplay().getMetrics(m);
        assertEquals(m.heightPixels / 2 + 30, c.get().getPreferences(Activity.MODE_PRIVATE).getInt("apCurrentY", 0));
        assertTrue(notFocusable(w));
        // A down and up with no movement counts as a tap, which removes the overlay and finishes
        // the activity.
        touch(bar, MotionEvent.ACTION_DOWN, 0);
        touch(bar, MotionEvent.ACTION_UP, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(w.isAttachedToWindow());
        assertTrue(c.get().isFinishing());
        // the next popup redraws on the scan broadcasts again
        Robolectric.buildActivity(TwsWin.class, start).setup();
        scan(-40, BYTES);
        assertEquals("85%", text(BatteryBTService.twsWidgetView, R.id.lefev_left));
    }

    @Test
    public void budsPopupShowsLevels() {
        // budC 0 is the case level, and with it case_force is hidden.
        Intent i = new Intent(app, TwsBudsWin.class).setAction("mag.samsung.buds")
                .putExtra("btname", "Buds").putExtra("budL", 60).putExtra("budR", 70).putExtra("budC", 0);
        // The activity is destroyed right after setup, yet the overlay it added stays attached
        // until the touch area is clicked.
        Robolectric.buildActivity(TwsBudsWin.class, i).setup().destroy();
        View w = TwsBudsWin.overlayView;
        assertTrue(w.isAttachedToWindow());
        assertTrue(notFocusable(w));
        assertEquals("Buds", text(w, R.id.lefev_name));
        assertEquals("60", text(w, R.id.lefev_left));
        assertEquals("70", text(w, R.id.lefev_right));
        assertEquals(View.GONE, w.findViewById(R.id.case_force).getVisibility());
        w.findViewById(R.id.buds_touch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(w.isAttachedToWindow());
    }

    @Test
    public void autoPairBondsCloseDevice() {
        prefs.edit().putBoolean("auto_Pair", true).commit();
        // setCreatedBond lets createBond succeed, so a close device with auto_Pair on becomes
        // bonded on the first scan at -40.
        shadowOf(dev).setCreatedBond(true);
        scan(-40, BYTES);
        assertEquals(BluetoothDevice.BOND_BONDED, dev.getBondState());
        // The expected toast text has two spaces between Pairing and the name.
        assertTrue(ShadowToast.showedCustomToast("Pairing  Pods", R.id.toast_text));
    }

    /** Nibble mode payload: status byte, then pods 0x7F and charging flags / case 0x63. */
    private static byte[] pods(int status) {
        return new byte[]{7, 0x19, 1, 2, 3, (byte) status, 0x7F, 0x63};
    }

    @Test
    public void decodeRules() {
        // Nibble mode for the pods payloads.
        prefs.edit().putInt("modeAir", 2).commit();
        // status 0x00 (swapped): left 0x7 = 70, right 0xF = unknown 127; flags 0x6 = right and case charging; case 0x3 = 30
        Intent i = scan(-40, pods(0x00));
        assertEquals(70, i.getIntExtra("levelL", 0));
        assertEquals(127, i.getIntExtra("levelR", 0));
        assertEquals(30, i.getIntExtra("levelC", 0));
        assertFalse(i.getBooleanExtra("statL", true));
        assertTrue(i.getBooleanExtra("statR", false) && i.getBooleanExtra("statC", false));
        assertTrue(i.getBooleanExtra("isAirPods", false));
        // status 0x20: not swapped, the low nibble is left
        assertEquals(127, scan(-40, pods(0x20)).getIntExtra("levelL", 0));
        // a weak signal is dropped
        assertNull(scan(-70, pods(0x20)));
        // Back to byte mode for BYTES.
        prefs.edit().putInt("modeAir", 1).commit();
        i = scan(-40, BYTES);
        assertEquals(85, i.getIntExtra("levelL", 0));
        assertTrue(i.getBooleanExtra("statL", false));
        assertFalse(i.getBooleanExtra("statR", true));
        assertEquals(8, i.getIntExtra("caseParam", 0));
        // byte mode needs a length byte of at least 15
        byte[] shortLen = BYTES.clone();
        // A length byte of 14 is below the limit, so the same payload yields no broadcast.
        shortLen[1] = 14;
        assertNull(scan(-40, shortLen));
    }
}
