/*
 * Opens the BtHead screen for one bonded wearable headset and checks what it shows and does.
 * Profile rows follow stored flags, a slider sets the music volume, a connect button asks the
 * HEADSET proxy to connect, and a receiver records a headset connection and refreshes the screen.
 * setUp clears the static device list, position and parent activity reference, which would
 * otherwise carry over between tests. Every test builds the activity through its full start-up
 * path.
 */
package mag.com.bluetoothwidget.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BtHeadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothDevice dev;

    @Before
    public void setUp() {
        InfoWidget.devices = null;
        InfoWidget.position = 0;
        BluetoothReceiver.parentAct = null;
        // Granted because reading the device name and class needs this permission on recent API
        // levels.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(dev).setName("Buds");
        // BluetoothClass has no public constructor, so it is built by reflection with the
        // wearable-headset class value.
        shadowOf(dev).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)));
        // The single bonded device is the one the connect button and receiver tests expect the
        // screen to act on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(dev));
    }

    private BtHead start() {
        // setup() runs create, start, postCreate, resume and makes the activity visible.
        return Robolectric.buildActivity(BtHead.class, new Intent(app, BtHead.class)).setup().get();
    }

    @Test
    public void showsProfileStatesFromPrefs() {
        // HEADSET on and A2DP off should leave only the headset row visible, showing the stored
        // name after message4.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("blPROFILE_HEADSET", true)
                .putBoolean("blPROFILE_A2DP", false).putString("btHeadName", "Buds").commit();
        BtHead a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.viewHeadset).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.viewA2DP).getVisibility());
        assertEquals(a.getString(R.string.message4) + "Buds", ((TextView) a.findViewById(R.id.textViewheadset)).getText().toString());
    }

    @Test
    public void musicSliderSetsStreamVolume() {
        AudioManager am = app.getSystemService(AudioManager.class);
        BtHead a = start();
        SeekBar bar = a.findViewById(R.id.seekBarVolume);
        bar.setProgress(3);
        // The touch-down follows setProgress, so the activity's touch handling runs with the bar
        // already at 3.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void connectButtonConnectsHeadsetProfile() {
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        ShadowBluetoothAdapter sa = shadowOf(BluetoothAdapter.getDefaultAdapter());
        sa.setProfileProxy(BluetoothProfile.HEADSET, headset);
        BtHead a = start();
        a.onBTconnect(null);
        // Idled so the connect request and any posted callback have run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothProfile.STATE_CONNECTED, headset.getConnectionState(dev));
        // A successful connect also records 1 under profileConnect.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("profileConnect", 0));
    }

    @Test
    public void receiverWritesPrefsAndRefreshesScreen() {
        BtHead a = start();
        // Sent to the app's own package, with the device and the connected state that a real
        // profile change carries.
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).setPackage(app.getPackageName())
                .putExtra(BluetoothDevice.EXTRA_DEVICE, dev).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver stores the device address and marks the headset as on.
        assertEquals("00:11:22:33:44:55", PreferenceManager.getDefaultSharedPreferences(app).getString("btHeadAddress", null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("headset_status", false));
        assertEquals(View.VISIBLE, a.findViewById(R.id.viewHeadset).getVisibility());
        assertEquals(a.getString(R.string.message4) + "Buds", ((TextView) a.findViewById(R.id.textViewheadset)).getText().toString());
    }
}
