/*
 * Drives MainActivity through StartApp's launch helpers to check the launcher path, tab buttons
 * and swipes, the consent sign, the settings tab, ad removal through billing, the
 * Bluetooth-settings refresh, closing, and the reset dialog. Tests read the shared preferences,
 * the BluetoothBilling preferences, and static state on BillingClient, ConsentInformation,
 * MainActivity and InfoWidget. The static billing and consent state is put back after each test,
 * because it persists within the process. Most checks idle the main looper first, since fragment
 * changes and posted work only run then.
 */
package mag.com.bluetoothwidget.free;

import static mag.com.bluetoothwidget.free.StartApp.launch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.Switch;

import static java.util.concurrent.TimeUnit.*;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.fragments.BatteryFragment;
import app.fragments.DeviceListFragment;
import app.fragments.EqualizerFragment;
import app.fragments.HelpFragment;
import app.fragments.TwsSettingsFragment;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import preferences.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * These are the preferences the app itself reads, taken through PreferenceHelper so tests see
     * the same file.
     */
    private final SharedPreferences prefs = PreferenceHelper.getPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void phone() {
        StartApp.phone();
    }

    @After
    public void unpaid() {
        // Cleared after each test so purchases from one test do not remove ads in the next.
        BillingClient.purchases.clear();
        ConsentInformation.status = ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    private static Fragment tab(MainActivity main, int i) {
        // TAB_BUTTONS[i] is the button for tab i; the looper is idled so its fragment transaction
        // has run before the container is read.
        main.findViewById(StartApp.TAB_BUTTONS[i]).performClick();
        ShadowLooper.idleMainLooper();
        return main.getFragmentManager().findFragmentById(R.id.fragmentcontainer);
    }

    private static SharedPreferences billing() {
        // Mode 0 is MODE_PRIVATE; in these tests purchasemusic is true while ads are shown and
        // false once paid.
        return RuntimeEnvironment.getApplication().getSharedPreferences("BluetoothBilling", 0);
    }

    private void assertAds(boolean on, MainActivity main, View removeAds) {
        // Two seconds of clock let the posted billing result reach the preferences and views.
        ShadowLooper.idleMainLooper(2, SECONDS);
        // The default is the opposite of the expected value, so a missing key fails the check.
        assertEquals(on, billing().getBoolean("purchasemusic", !on));
        assertEquals(on ? View.VISIBLE : View.GONE, removeAds.getVisibility());
        assertEquals(on ? View.VISIBLE : View.GONE, main.findViewById(R.id.adLayout).getVisibility());
    }

    @Test
    public void launcherReachesMainAndEachTabOpensFromItsButton() throws Exception {
        MainActivity main = launch().get();
        // The first launch records ferststart and opens on the battery tab.
        assertTrue(prefs.getBoolean("ferststart", false));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragmentcontainer) instanceof BatteryFragment);
        Class<?>[] kinds = {BatteryFragment.class, DeviceListFragment.class, TabFragment.class,
                TwsSettingsFragment.class, EqualizerFragment.class, HelpFragment.class};
        // Runs from the last tab to the first, so every click changes the shown tab. Clicking tab
        // 0 first would leave the battery tab in place and prove nothing about its button.
        for (int i = kinds.length - 1; i >= 0; i--) assertTrue(kinds[i].getSimpleName(), kinds[i].isInstance(tab(main, i)));
        main = launch().get();
        assertEquals(0, MainActivity.currentTab);
        // Tab 5 is help; its WebView loads the bundled help page from assets.
        WebView help = tab(main, 5).getView().findViewById(R.id.webview_info);
        assertEquals("file:///android_asset/help.html", shadowOf(help).getLastLoadedUrl());
        billing().edit().putBoolean("purchasemusic", false).commit();
        // With ads removed, tapping the launcher icon must still start MainActivity exactly once.
        Activity permiss = StartApp.tapIcon().get();
        assertEquals(MainActivity.class.getName(), shadowOf(permiss).getNextStartedActivity().getComponent().getClassName());
        assertNull("MainActivity started once", shadowOf(permiss).getNextStartedActivity());
    }

    @Test
    public void coldStartWithBluetoothOffAsksOnceToTurnItOn() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity permiss = StartApp.tapIcon().get();
        int asks = 0;
        // Counts every queued activity start, since other starts may come before or after the
        // enable request.
        for (Intent i; (i = shadowOf(permiss).getNextStartedActivity()) != null; )
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(i.getAction())) asks++;
        assertEquals(1, asks);
    }

    /**
     * A horizontal swipe of dx pixels from x=400. With dx 300 the finger lifts at x=100 (moved
     * left); with dx -300 it lifts at x=700 (moved right). The looper is idled so the tab switch
     * has completed.
     */
    private static Fragment swipe(MainActivity main, float dx) {
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 500, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 400 - dx, 500, 0));
        ShadowLooper.idleMainLooper();
        return main.getFragmentManager().findFragmentById(R.id.fragmentcontainer);
    }

    @Test
    public void swipesStepThroughTheShownTabs() throws Exception {
        MainActivity main = launch().get();
        tab(main, 4);
        // From tab 4, a rightward swipe steps back to tab 3, and a leftward one steps forward
        // again.
        assertTrue(swipe(main, -300) instanceof TwsSettingsFragment);
        assertTrue(swipe(main, 300) instanceof EqualizerFragment);
        // With twsststart false the TWS tab is left out of the swipe order, so a rightward swipe
        // from tab 4 reaches tab 2.
        prefs.edit().putBoolean("twsststart", false).commit();
        main = launch().get();
        tab(main, 4);
        assertTrue(swipe(main, -300) instanceof TabFragment);
        assertTrue(swipe(main, 300) instanceof EqualizerFragment);
    }

    @Test
    public void helpSignOpensPrivacyOptionsWhileRequiredAndAdsShow() throws Exception {
        // Privacy options being required while ads are shown makes the help sign visible.
        ConsentInformation.status = ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        View sign = launch().get().findViewById(R.id.help_sign);
        assertEquals(View.VISIBLE, sign.getVisibility());
        int shown = UserMessagingPlatform.privacyFormsShown;
        sign.performClick();
        assertEquals(shown + 1, UserMessagingPlatform.privacyFormsShown);
        billing().edit().putBoolean("purchasemusic", false).commit();
        // Once ads are removed the sign is hidden, even though privacy options are still required.
        assertEquals(View.GONE, launch().get().findViewById(R.id.help_sign).getVisibility());
    }

    @Test
    public void settingsTabWritesWhatTheReadersReadAndTheThemeShowsOnNextStart() throws Exception {
        View settings = tab(launch().get(), 2).getView();
        int[] ids = {R.id.mytheme, R.id.mywtheme, R.id.myatheme, R.id.batt_time_up, R.id.batt_icon, R.id.treak_time, R.id.sync_frequency};
        // Every spinner is set to position 1, including sync_frequency, which is stored as a
        // string.
        for (int id : ids) ((Spinner) settings.findViewById(id)).setSelection(1);
        ((Switch) settings.findViewById(R.id.switchspeak)).setChecked(true);
        // Idled so the spinners' selection listeners, which write the preferences, have run.
        ShadowLooper.idleMainLooper();
        for (String key : new String[]{"mytheme", "mywtheme", "myatheme", "batt_time_up", "batt_icon", "treak_time"})
            assertEquals(key, 1, prefs.getInt(key, -1));
        // Position 1 of the sync spinner stores the string 15.
        assertEquals("15", prefs.getString("sync_frequency", null));
        assertTrue(prefs.getBoolean("switchspeak", false));
        // mytheme 1 takes effect only on the next launch, where the dark theme is applied.
        assertEquals(R.style.AppTheme_Dark, (int) shadowOf(launch().get()).callGetThemeResId());
    }

    @Test
    public void removeAdsLaunchesThePurchaseAndAdsStayUntilPaid() throws Exception {
        MainActivity main = launch().get();
        View removeAds = tab(main, 2).getView().findViewById(R.id.remove_ads);
        // One ad view is present before anything is bought.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.adLayout)).getChildCount());
        removeAds.performClick();
        // With no purchases the purchase flow runs, but ads stay.
        assertAds(true, main, removeAds);
        // A purchase in any state other than PURCHASED must not remove ads.
        BillingClient.purchases.add(new Purchase(2, "pending"));
        removeAds.performClick();
        assertAds(true, main, removeAds);
        BillingClient.purchases.add(new Purchase(Purchase.PurchaseState.PURCHASED, "paid"));
        removeAds.performClick();
        assertAds(false, main, removeAds);
    }

    @Test
    public void refreshOpensBluetoothSettingsAndTheDevicesReloadOnReturn() throws Exception {
        ActivityController<MainActivity> c = launch();
        c.get().findViewById(R.id.refresh).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(c.get()).getNextStartedActivity().getAction());
        // Refresh turns startLEService off before leaving for the settings screen.
        assertFalse(prefs.getBoolean("startLEService", true));
        // One device is listed before the bonded set grows.
        assertEquals(1, InfoWidget.devices.length);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                adapter.getRemoteDevice("00:11:22:33:44:55"), adapter.getRemoteDevice("00:11:22:33:44:66"))));
        // On return from settings, the restart and resume reload the device list from the adapter.
        c.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(2, InfoWidget.devices.length);
        // the screen onStart recreated takes the device-list update
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("mag.com.net.connect").putExtra("btMessage", "BT_UPDATE"));
        // The test passes if handling the update broadcast after the restart throws nothing.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void closeAndBackTwiceExit() throws Exception {
        MainActivity main = launch().get();
        // 200 ms lets onResume's posted work turn the power switch on.
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertTrue(((Switch) main.findViewById(R.id.switch1)).isChecked()); // power on: closeApp does not exit the process
        main.findViewById(R.id.buttonClose).performClick();
        assertTrue(main.isFinishing());
        main = launch().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only arms the exit; the second finishes the activity and broadcasts
        // ExitApp.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
        assertEquals("ExitApp", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(Intent::getAction).filter("ExitApp"::equals).findFirst().orElse(null));
    }

    /** OK posts Bluetooth on + System.exit 4 s later: the looper is not run that far. */
    @Test
    public void resetDialogClearsTheSettingsAndTurnsBluetoothOff() throws Exception {
        MainActivity main = launch().get();
        // Seeds three keys that the reset must remove.
        prefs.edit().putString("btHeadAddress", "00:11:22:33:44:55").putInt("levelBT", 50).putBoolean("headset_on", true).commit();
        main.findViewById(R.id.button16).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling without a time runs only tasks already due, so nothing posted for later runs.
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.contains("btHeadAddress") || prefs.contains("levelBT") || prefs.contains("headset_on"));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The reset also stops the BluetoothMusic service.
        assertEquals(BluetoothMusic.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
