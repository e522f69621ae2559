/*
 * Drives the whole app inside Robolectric from a cold start to one chosen tab, then records what
 * the screen shows. run first calls phone to set up the Bluetooth adapter, the bonded device,
 * location and permissions, because the app reads that state while its activities are created. It
 * then calls launch, which uses tapIcon and start and keeps following each started activity until
 * MainActivity is in front. Finally it clicks the tab button that the tab property picks from
 * TAB_BUTTONS, draws the decor view into a bitmap saved as PNG, and walks the view tree with
 * print.
 */
package mag.com.bluetoothwidget.free;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.ParcelUuid;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start command: runs the app as a tap on its launcher icon does, opens tab -Dtab (0..4, 5 = help) from its
 * button, writes a PNG of the screen (target/start-tab&lt;N&gt;.png or -Dpng) and prints the texts shown.
 * Device stand-in: Robolectric's Bluetooth shadows with one bonded headset (HFP + A2DP),
 * adapter on, BLE supported.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Indexed by the tab property, so a value outside 0..5 throws ArrayIndexOutOfBoundsException
     * in run.
     */
    static final int[] TAB_BUTTONS = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5};

    /** The phone: Bluetooth on with a bonded headset, location on, and the user allows what the app asks. */
    static void phone() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice dev = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(dev).setName("Headset H1");
        // BluetoothClass has no public constructor that takes a class int, so one is built by
        // reflection with the wearable headset device code.
        shadowOf(dev).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)));
        shadowOf(dev).setUuids(new ParcelUuid[]{ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB"),
                ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB")});
        shadowOf(dev).setBondState(BluetoothDevice.BOND_BONDED);
        // The adapter returns this set from getBondedDevices, so the app's device list has exactly
        // this one entry.
        shadowOf(adapter).setBondedDevices(Collections.singleton(dev));
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        // Settings.canDrawOverlays is answered by the settings shadow rather than the
        // granted-permission list, so overlays are allowed here separately.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(dev).setAlias("Headset H1");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** Taps the launcher icon and follows the activities the app starts until MainActivity shows. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws Exception {
        // Each pass takes the intent the current activity started and builds that activity, so any
        // screen between the launcher activity and MainActivity is passed through the same way.
        ActivityController<? extends Activity> c = tapIcon();
        while (!(c.get() instanceof MainActivity)) {
            Intent next = shadowOf(c.get()).getNextStartedActivity();
            // An activity that starts nothing before MainActivity appears ends the loop with an
            // error instead of spinning forever.
            if (next == null) throw new AssertionError(c.get().getClass().getSimpleName() + " started nothing");
            c = start(next);
        }
        // Runs the messages posted during the lifecycle so views are laid out and filled before a
        // tab is clicked.
        ShadowLooper.idleMainLooper();
        return (ActivityController<MainActivity>) c;
    }

    /** The launcher activity (ACTION_MAIN + CATEGORY_LAUNCHER in the manifest), started as the launcher does. */
    static ActivityController<? extends Activity> tapIcon() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // resolveActivity matches the manifest's launcher filter; if nothing matches, launcher is
        // null and the next line throws NullPointerException.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        return start(intent.setClassName(app, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        // The class is loaded by name from the intent's component, so every followed intent must
        // name an explicit component; a class that is not an Activity throws ClassCastException.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
        // as on a device, an activity that finishes in onCreate goes no further
        return c.get().isFinishing() ? c : c.start().postCreate(null).resume().visible().topActivityResumed(true);
    }

    @Test
    public void run() throws Exception {
        // Tab index from -Dtab, 0 when the property is unset.
        int tab = Integer.getInteger("tab", 0);
        phone();
        MainActivity main = launch().get();
        main.findViewById(TAB_BUTTONS[tab]).performClick();
        ShadowLooper.idleMainLooper();
        View root = main.getWindow().getDecorView();
        // Sized from the laid-out decor view; the configured w360dp-h640dp at xhdpi, 2 px per dp,
        // is a 720x1280 pixel screen.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // The -Dpng property overrides the path; for tab 0 the default is target/start-tab0.png,
        // and FileOutputStream throws if the directory does not exist.
        String png = System.getProperty("png", "target/start-tab" + tab + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // MainActivity.currentTab is the tab the app itself recorded, so it can be compared with
        // the requested tab.
        System.out.println("screen: " + png + " (" + b.getWidth() + "x" + b.getHeight() + "), tab " + MainActivity.currentTab);
        print(root);
    }

    /**
     * Depth-first walk that skips a hidden view together with its subtree, since isShown is false
     * for every descendant of a hidden parent; empty texts are not printed, and a WebView prints
     * its URL.
     */
    private static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof WebView) System.out.println("[web] " + ((WebView) v).getUrl());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
