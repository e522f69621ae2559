/*
 * Runs the app's main screen: a tab strip over one fragment container, a power switch that starts
 * or stops the BluetoothMusic service, banner and interstitial ads, and a one-product purchase
 * that turns ads off. Tab taps and horizontal swipes both set the static currentTab and call
 * showTabNext or showTabPrevious, which clamp the index, rebuild a missing holder in tabs and swap
 * the container's fragment. onCreate reads the launch intent, theme and stored device count;
 * onStart checks Bluetooth, builds ads and reconnects billing; onResume syncs the switch and
 * TWSService. Billing results flow back through the persisted "purchasemusic" flag and
 * clearAdContainer.
 */
package mag.com.bluetoothwidget.free;

import A0.a_2;
import A0.e_2;
import A0.f_2;
import A0.g_2;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.fragments.BluetoothDeviceUtils;
import app.fragments.BatteryFragment;
import app.fragments.DeviceListFragment;
import app.fragments.EqualizerFragment;
import app.fragments.HelpFragment;
import app.fragments.TwsSettingsFragment;
import app.fragments.ToastMessage;

import battery.RfcommConnection;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import connection.HeadsetConnector;
import devicelist.DeviceInfo;

import java.util.Collections;

import mag.com.bluetoothwidget.free.batt.service.BatteryBTService;
import mag.com.bluetoothwidget.free.booster.BoostWidget;
import mag.com.bluetoothwidget.free.booster.BoosterService;
import mag.com.bluetoothwidget.free.tws.TWSService;

import androidx.work.WorkManager;
import tabs.FragmentHolder;

/**
 * Tab buttons, swipes and the "mag.net.connect" broadcast all act on the shared currentTab and
 * tabs state, so any new tab has to be added to both tab-walking methods and to updateTabMarker.
 */
public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, TabFragment.BillingEventListener{
    /**
     * Holds Configuration's orientation values: 1 means portrait and 2 means landscape. It starts
     * at 2 and is overwritten in onCreate and onConfigurationChanged.
     */
    public static int orientation=2;
    /**
     * Static, so the selected tab survives recreate(). Both tab-walking methods clamp it before it
     * indexes tabs, and onCreate resets it from the launch intent.
     */
    public static int currentTab=0;
    /**
     * Indexed by tab number: 0 battery, 1 device list, 2 TabFragment, 3 TWS settings, 4 equalizer,
     * 5 help. A null entry is rebuilt on demand by the tab-walking methods.
     */
    public final FragmentHolder tabs[] = new FragmentHolder[6];
    public static boolean inForeground = false;
    /**
     * Time of the last Back press in milliseconds. Because it starts at zero, the first press
     * always falls outside the two-second window and only shows the hint.
     */
    private long lastBackPressTime = 0;
    public static int themeIndex=1;
    public static long timerDelaySeconds=60;
    public static boolean checkingBattery, refreshing, showTwsWidget, twsWidgetClosed, twsWinStarted;
    private Switch powerSwitch=null;
    /**
     * Id of scheduled WorkManager work, parsed from the "timuuid" preference. It is null when that
     * string is missing or cannot be parsed, and in that case nothing is cancelled.
     */
    private UUID watchdogWorkId;
    /**
     * Mirrors the power switch. saveFlagPower persists whatever this field holds at the moment it
     * is called, so set the field first and save afterwards.
     */
    public boolean powerOn;
    public boolean leServiceEnabled;
    /**
     * Loaded from the "twsststart" preference. When it is false, btn3 is hidden and both
     * tab-walking methods step over index 3.
     */
    private boolean showTwsTab=true;
    /**
     * One-shot value read from the "keystart" preference in onCreate. onCreate writes 0 back right
     * away, so a later launch does not see the same value again.
     */
    public static int startKey=0;
    public static boolean restoreFlag=false;
    public static boolean desktopFlag=false;
    public static LinearLayout tabLayout0,tabLayout1;
    private InterstitialAdLoader interstitialLoader;
    private InterstitialAd interstitialAd;

    public static boolean isCreated=false;
    public static boolean isStarted=false;
    public static boolean isResumed=true;
    public static boolean needsReload=false;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, the offset added to the current time whenever "ads_time" is
     * pushed forward.
     */
    final int adIntervalMs = 30 * 60 * 1000;
    private ConsentManager consentManager;

    String deviceAddress;

    /**
     * Static guard read by clearAdContainer. It is true only while the posted cleanup runnable is
     * executing.
     */
    private static boolean isCleanupRunning = false;
    /**
     * Set before the app opens the system Bluetooth settings. The next onStart consumes it,
     * rebuilds the device list and recreates the activity.
     */
    public static boolean restartPending=false;
    /**
     * Last instance that got past the Bluetooth-enabled check in onStart. The banner listener
     * checks that this instance is not finishing.
     */
    public static Activity currentActivity;

    /**
     * Pointer coordinates saved at ACTION_DOWN and ACTION_UP so that dispatchTouchEvent can
     * measure a swipe.
     */
    private float downX;
    private float downY;
    private float upX;
    private float upY;

    private BannerAdView bannerAd;
    private AdView smallAdView = null;

    public MainActivity() {
    }

    /**
     * Sends an implicit "ExitApp" broadcast so that receivers for that action can react, then
     * finishes through super.finish(), which does not touch the process or any services.
     */
    protected void exitApp(){
        Intent intent = new Intent();
        intent.setAction("ExitApp");
        sendBroadcast(intent);
        super.finish();
    }

    /**
     * Does nothing unless onCreate created interstitialLoader, which requires ads to be enabled
     * and the locale check to pass. Any exception from the ad library is swallowed, so a failed
     * request is silent. A loaded ad arrives in the listener set up in onCreate.
     */
    private void loadInterstitialAd(){
        try {
            if(interstitialLoader!=null) {

                final AdRequestConfiguration adRequestConfiguration  =   new   AdRequestConfiguration. Builder("YANDEX_INTERSTITIAL_AD_UNIT_ID").build () ;
                interstitialLoader.loadAd (adRequestConfiguration);
            }
        }
        catch (Exception e){
        }

    }
    /**
     * Stops any running BatteryBTService first, so that every call delivers a fresh start carrying
     * the device and "device.new" = true. deviceAddress must already be set; onCreate sets it from
     * the widget's current device just before calling this.
     */
    public void startBatteryService(Context context) {
        stopBatteryService(context);

        if(!deviceAddress.equals("")) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            try {
                BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
                final Intent intent = new Intent();
                // From API 26, a service started while the app may be in the background has to be
                // started with startForegroundService. Older releases use plain startService with
                // the same extras.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ComponentName c=new ComponentName(context.getPackageName(),BatteryBTService.class.getName());
                    intent.putExtra("device.extra", device); // your bluetooth device instance
                    intent.putExtra("device.new", true);
                    context.startForegroundService( new Intent(context,BatteryBTService.class)
                            .putExtra("device.extra", device) // your bluetooth device instance
                            .putExtra("device.new", true)
                    );
                }
                else {
                    context.startService(new Intent(context,BatteryBTService.class)
                            .putExtra("device.extra", device) // your bluetooth device instance
                            .putExtra("device.new", true)
                    );
                }

            } catch (Exception e) { }
        }
    }
    /**
     * Stops BatteryBTService for the current deviceAddress. The extras added to the intent do not
     * affect which service is stopped, because stopService matches on the component. An empty
     * address skips the call.
     */
    public void stopBatteryService(Context context) {
        if(!deviceAddress.equals("")) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
            context.stopService( new Intent(context,BatteryBTService.class) .putExtra("device.extra", device) // your bluetooth device instance
                    .putExtra("device.new", true)       );
        }
    }

    /**
     * Writes to the separate "BluetoothBilling" file with commit(), which writes synchronously.
     * isMusicPurchased reads the same key, where true means ads are still shown and false means
     * the ad-free purchase has been recorded.
     */
    private void savePurchaseState(boolean flag){
        SharedPreferences.Editor preferencesEditor=getPrefsEditor();
        preferencesEditor.putBoolean("purchasemusic", flag).commit();
    }

    /**
     * Masks the UI mode down to its type bits, so that night-mode bits do not affect the result.
     * onCreate uses it to force landscape when the device is docked on a desk.
     */
    private boolean isDeskMode(Context act) {
        return (act.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_DESK;
    }

    /**
     * Shows exactly one of the five end markers under the tab strip. Any position outside 0 to 4,
     * such as 5 for help, falls to the default case and marks the first tab.
     */
    private void updateTabMarker(int position){
        TextView tv0=findViewById(R.id.end1);
        TextView tv1=findViewById(R.id.end2);
        TextView tv2=findViewById(R.id.end3);
        TextView tv3=findViewById(R.id.end4);
        TextView tv4=findViewById(R.id.end5);

        switch (position){
            case 0: tv0.setVisibility(View.VISIBLE); tv1.setVisibility(View.GONE);tv2.setVisibility(View.GONE);tv3.setVisibility(View.GONE);tv4.setVisibility(View.GONE); break;
            case 1: tv0.setVisibility(View.GONE);  tv1.setVisibility(View.VISIBLE);tv2.setVisibility(View.GONE);tv3.setVisibility(View.GONE);tv4.setVisibility(View.GONE);break;
            case 2: tv0.setVisibility(View.GONE);  tv1.setVisibility(View.GONE);tv2.setVisibility(View.VISIBLE);tv3.setVisibility(View.GONE);tv4.setVisibility(View.GONE);break;
            case 3: tv0.setVisibility(View.GONE);  tv1.setVisibility(View.GONE);tv2.setVisibility(View.GONE);tv3.setVisibility(View.VISIBLE);tv4.setVisibility(View.GONE);break;
            case 4:  tv0.setVisibility(View.GONE); tv1.setVisibility(View.GONE);tv2.setVisibility(View.GONE);tv3.setVisibility(View.GONE);tv4.setVisibility(View.VISIBLE);break;
            default: tv0.setVisibility(View.VISIBLE); tv1.setVisibility(View.GONE);tv2.setVisibility(View.GONE);tv3.setVisibility(View.GONE);tv4.setVisibility(View.GONE);break;
        }
    }

    /**
     * Refreshes leServiceEnabled, showTwsTab, powerOn and watchdogWorkId from the default
     * preferences, then returns the stored bonded-device count. The switch listener also calls it,
     * only so that it has the current watchdog id before cancelling the work.
     */
    private int loadPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        leServiceEnabled =preferences.getBoolean("startLEService", false);
        showTwsTab=preferences.getBoolean("twsststart",true);
        powerOn=preferences.getBoolean("flagPower", false);
        // The count is -1 when it was never saved, and onCreate treats that as a reason to rebuild
        // the device list.
        int count_device=preferences.getInt("count_device",-1);
        try {
            // A missing value gives the empty default. A missing or malformed string makes
            // fromString throw IllegalArgumentException, which leaves the id null.
            watchdogWorkId=UUID.fromString(preferences.getString("timuuid",""));
        }
        catch (IllegalArgumentException e){
            watchdogWorkId=null;
        }
        return count_device;
    }

    /**
     * Returns the stored style index (0 to 3) that onCreate and showResetDialog map to styles. It
     * is 0 when no theme has been saved.
     */
    private int loadTheme(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getInt("mytheme",0);
    }

    /**
     * Static, so the reset dialog can call it with the application context. It removes only the
     * connection and headset state keys and leaves theme, power, purchase and tab preferences in
     * place. commit() runs before the services are stopped, and any failure is swallowed.
     */
    public static  void clearPreferences(Context context){
        try {
            SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = preferences.edit();
            edit.remove("blPROFILE_A2DP");
            edit.remove("blPROFILE_HEADSET");
            edit.remove("profileConnect");
            edit.remove("connectPhone");
            edit.remove("connectHeadset");
            edit.remove("headset_status");
            edit.remove("btHeadAddress");
            edit.remove("levelBT");
            edit.remove("headset_on");
            edit.commit();
        }
        catch (Exception e){}
    }

    /**
     * consentManager is created only in onStart when ads are enabled. The help_sign view that
     * leads here is made visible only when consent is required. An error from the form is shown as
     * a short toast.
     */
    private void showPrivacyOptions(View v) {
        consentManager.showPrivacyOptionsForm(MainActivity.this, formError -> {
            if (formError != null) {
                ToastMessage message = new ToastMessage(MainActivity.this, formError.getMessage(), Toast.LENGTH_SHORT);
                message.show();
            }
        });
    }


    /**
     * Converts the screen width from pixels to dp and asks the Mobile Ads library for an anchored
     * adaptive banner size at that width in the current orientation. Both banner paths in onStart
     * use this size.
     */
    private AdSize getAdSize() {
        // Ad width in dp, taken from the screen width
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Dividing by density turns pixels into dp. For example, 1080 px at density 2.75 gives
        // 392.7, and the cast truncates it to 392 dp.
        float densityDpi = (float) outMetrics.widthPixels / outMetrics.density;
        int adWidth = (int) densityDpi;

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize( this, adWidth);
    }

    /**
     * Finishes the activity and kills the process only when nothing should keep running in the
     * background. Any exception, such as powerSwitch not being set yet, is swallowed, so the call
     * may do nothing at all.
     */
    public void closeApp() {
        try {
            inForeground = false;

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean boostMusic = preferences.getBoolean("bboost", false);
            boolean startLea = preferences.getBoolean("startLEService", false);
            finish();
            // The non-short-circuit | evaluates all three inputs. If the LE service preference,
            // the "bboost" flag or the power switch is on, the process stays alive for those
            // services.
            if(!(startLea| boostMusic | powerSwitch.isChecked()))
                System.exit(0);
        } catch (Exception e) {
        }
    }

    /**
     * super runs first so that child views still receive every event, and its return value is
     * ignored. Only a completed gesture changes tabs: ACTION_DOWN records the start point, and
     * ACTION_UP compares it with the end point.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        super.dispatchTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {

                downX = event.getX();
                downY = event.getY();

                return true;
            }
            case MotionEvent.ACTION_UP: {

                upX = event.getX();
                upY = event.getY();

                // Positive deltaX means the finger moved left. For example, down at x = 600 and up
                // at x = 300 gives deltaX = 300, which passes the 200 px threshold and moves to
                // the next tab.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // horizontal swipe detection
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    // Any mostly-horizontal move of 200 px or less is not a swipe, and the event
                    // is reported as unhandled.
                    if (!(Math.abs(deltaX) > 200)) return false;
                    if (deltaX > 0) {
                        // showTabNext clamps the value back to 4, so swiping left on the last tab
                        // redisplays the equalizer instead of going past the end.
                        currentTab++;
                        showTabNext();
                        return true;
                    }
                    if (deltaX < 0) {
                        // Swiping right on the first tab is ignored, so currentTab never becomes
                        // negative from a swipe.
                        if (currentTab == 0) return false;
                        currentTab--;
                        showTabPrevious();
                        return true;
                    }
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Each checked id is independent, so exactly one branch runs for a given view. Tab buttons set
     * currentTab and go through showTabNext, which also skips the hidden TWS tab.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn0) {
            currentTab = 0;
            showTabNext();
        }
        if (v.getId() == R.id.btn1) {
            currentTab = 1;
            showTabNext();
        }
        if (v.getId() == R.id.btn2) {
            currentTab = 2;
            showTabNext();
        }
        if (v.getId() == R.id.btn3) {
            currentTab = 3;
            showTabNext();
        }
        if (v.getId() == R.id.btn4) {
            currentTab = 4;
            showTabNext();
        }
        if (v.getId() == R.id.button16) {
            showResetDialog();
        }
        if (v.getId() == R.id.help_sign) {
            showPrivacyOptions(v);
        }

        // Turns off the LE-service preference and stops TWSService so that the onResume runnable
        // does not restart it. It then cancels discovery, marks restartPending and opens the
        // system Bluetooth settings. The device list is rebuilt in onStart when the user comes
        // back.
        if (v.getId() == R.id.refresh) {
            SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putBoolean("startLEService",false);
            preferencesEditor.apply();
            try {
                stopService(new Intent(this, TWSService.class));
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            }
            catch (Exception e){}
            restartPending=true;
            openBluetoothSettings();
        }
        // Help uses showTabPrevious because showTabNext clamps indexes above 4 to 4, which would
        // make tab 5 unreachable.
        if (v.getId() == R.id.btn5) {
            currentTab = 5;
            HelpFragment.useTopicTen=false;
            showTabPrevious();
        }
        if (v.getId() == R.id.buttonClose) {
            closeApp();
        }
    }

    /**
     * Runs when a configuration change is delivered to the activity instead of recreating it. It
     * refreshes the desktop-mode flags, the static orientation and, on the equalizer tab, the
     * equalizer fragment itself.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean bNowDesktop= isSamsungDesktopMode();
        isDesktopMode=bNowDesktop;
        if(lastDesktopMode!=bNowDesktop) {
           lastDesktopMode=bNowDesktop;
        }
        try {
            // Checks the orientation of the screen
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientation = 2;
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                orientation = 1;
            }
            // The equalizer is rebuilt so that it lays itself out for the new orientation. Because
            // the fresh fragment is not yet attached, it is never visible, so the replace branch
            // always runs.
            if (currentTab == 4) {
                tabs[4] = null;
                tabs[4] = new FragmentHolder(4, new EqualizerFragment());
                FragmentTransaction t = getFragmentManager().beginTransaction();
                t.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
                if (tabs[currentTab].fragment.isVisible())
                    ;
                else
                    t.replace(R.id.fragmentcontainer, tabs[currentTab].fragment);
                t.addToBackStack("Swip");
                t.commit();
                getFragmentManager().executePendingTransactions();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The order of steps matters. The theme must be set before setContentView, preferences must be
     * loaded before the device list is refreshed, and the fragments must exist before the first
     * add transaction.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialized=true;
        isCreated=true;
        needsReload=false;
        Intent intent = getIntent();
        String action = intent.getAction();
        if (action != null){
            // A "mag.position" launch selects the tab passed in the "keystart" extra, defaulting
            // to 0. Any other action, or no action at all, opens tab 0.
            if (action.equals("mag.position"))
                currentTab = intent.getIntExtra("keystart", 0);
            else
                currentTab = 0;
            // A voice command starts battery monitoring for the widget's current device and
            // finishes the activity. finish() does not return early, so the rest of onCreate still
            // runs.
            if(action.equals("android.intent.action.VOICE_COMMAND")){
               DeviceInfo device=InfoWidget.devices[InfoWidget.position];
               device.status="";
               deviceAddress=device.address;
               startBatteryService(this);
               finish();
            }
        }
        else
           currentTab=0;
        themeIndex = loadTheme();
        // Index 0 maps to AppTheme, 1 to the dark theme, 2 to the transparent theme and 3 to
        // popup_theme. Any other value leaves the manifest theme in place.
        switch (themeIndex) {
            case 0:
                setTheme(R.style.AppTheme);
                break;
            case 1:
                setTheme(R.style.AppTheme_Dark);
                break;
            case 2:
                setTheme(R.style.AppTheme_Transparent);
                break;
            case 3:
                setTheme(R.style.popup_theme);
                break;
        }

        orientation = getResources().getConfiguration().orientation;
        // When the device is docked on a desk, landscape is forced regardless of the orientation
        // read just above.
        if(isDeskMode(this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        }
        setContentView(R.layout.main);
        int n=0;
        try {
            // n stays 0 if the adapter is missing or the call throws, and a zero count also shows
            // the "no device" toast.
            n= BluetoothAdapter.getDefaultAdapter().getBondedDevices().size();
            if (n==0) {
                ToastMessage message = new ToastMessage(this,getString(R.string.no_device), Toast.LENGTH_SHORT);
                message.show();
            }
        }
        catch(Exception e){}

        int old_count=loadPreferences();
        // The device list is rebuilt when the bonded count has changed or was never stored. For
        // example, a stored 3 against 4 bonded devices triggers a rebuild, while 3 against 3 only
        // reloads the saved state.
        if((old_count!=n)|(old_count==-1)) {
            InfoWidget.devices = null;
            BluetoothDeviceUtils.refreshDevices(this);
        }
        else
            BluetoothDeviceUtils.loadState(this);
        try {
            // Cancels any watchdog work scheduled earlier, using the id that loadPreferences just
            // read.
            if(watchdogWorkId!=null)
                WorkManager.getInstance(this).cancelWorkById(watchdogWorkId);
        }
        catch (Exception e){e.printStackTrace();}
        try {
            // Unregistering first covers a receiver left over from an earlier registration. If
            // none is registered, unregisterReceiver throws, and the exception is ignored.
            if(messageReceiver!=null) unregisterReceiver(messageReceiver);
        }
        catch(Exception e){}
        try {
            // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so only this
            // app's broadcasts reach it. The priority of 999 matters only for ordered broadcasts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                IntentFilter packageFilter = new IntentFilter("mag.com.net.connect");
                packageFilter.setPriority(999);
                registerReceiver(messageReceiver, packageFilter, Context.RECEIVER_NOT_EXPORTED);

            } else {
                IntentFilter packageFilter = new IntentFilter("mag.com.net.connect");
                packageFilter.setPriority(999);
                registerReceiver(messageReceiver, packageFilter);
            }
        }
        catch (Exception e){}
        powerSwitch = findViewById(R.id.switch1);
        powerSwitch.setOnCheckedChangeListener(switchListener);

        tabLayout0 = findViewById(R.id.btn0);
        tabLayout1 = findViewById(R.id.btn1);
        LinearLayout tabLayout2 = findViewById(R.id.btn2);
        LinearLayout tabLayout3 = findViewById(R.id.btn3);
        LinearLayout tabLayout4 = findViewById(R.id.btn4);
        tabLayout0.setOnClickListener(this);
        tabLayout1.setOnClickListener(this);
        tabLayout2.setOnClickListener(this);
        tabLayout3.setOnClickListener(this);
        tabLayout4.setOnClickListener(this);
        FrameLayout frameLayout = findViewById(R.id.fragmentcontainer);
        // The TWS tab button is hidden here, and again in onResume, whenever showTwsTab is false.
        if(!showTwsTab)findViewById(R.id.btn3).setVisibility(View.GONE);
        tabs[0] = new FragmentHolder(0, new BatteryFragment());
        tabs[1] = new FragmentHolder(1, new DeviceListFragment());
        tabs[2] = new FragmentHolder(2, new TabFragment());
        tabs[3] = new FragmentHolder(3, new TwsSettingsFragment());
        tabs[4] = new FragmentHolder(4, new EqualizerFragment());
        tabs[5] = new FragmentHolder(5, new HelpFragment());
        // The fragment is added only on a fresh start. After a recreate, the fragment manager
        // restores the previous fragment itself, and adding another would stack two in the
        // container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.fragmentcontainer, tabs[currentTab].fragment).commit();
            getFragmentManager().executePendingTransactions();
        }
        updateTabMarker(currentTab);
        // Reads "keystart" once and resets it to 0, so the value affects only this launch.
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            startKey = preferences.getInt("keystart", 0);
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putInt("keystart", 0);
            preferencesEditor.commit();
        }
        catch (Exception e) {
            startKey=0;
        }
        // powerOn is forced to true and saved on every creation, overriding the "flagPower" value
        // that loadPreferences just read.
        RfcommConnection.ready=true;
        powerOn=true;
        saveFlagPower(this);

        try {
            // Resolves which activity handles the voice-command action and stores whether its
            // application label equals the label compared here. If nothing resolves, resolveInfo
            // is null, the exception is swallowed and nothing is stored.
            String ACTION = "android.intent.action.VOICE_COMMAND";
            Intent intent1 = new Intent(ACTION);
            PackageManager packageManager = this.getPackageManager();
            ResolveInfo resolveInfo = packageManager.resolveActivity(intent1, 0);
            ApplicationInfo appInfo = resolveInfo.activityInfo.applicationInfo;
            boolean handlesVoiceCommand=(packageManager.getApplicationLabel(appInfo).toString()).equals("Bluetooth AudioWidget");
            saveSwitchVolCom(this,handlesVoiceCommand);
        }
        catch (Exception e){}

        // Pushes the current state to every home-screen widget type, so that they match the newly
        // created screen.
        InfoWidget.updateWidget(MainActivity.this, InfoWidget.position,false,"Main_create");
        BoostWidget.updateWidgets(MainActivity.this);
        InfoWidgetBatsmall.updateWidgets(MainActivity.this);
        InfoWidgetBat.updateWidgets(MainActivity.this);

        // The purchase flag doubles as the ads switch: true, the default, means ads are shown.
        TabFragment.adsEnabled=isMusicPurchased();
        if(TabFragment.adsEnabled) {
          String language= Locale.getDefault().getLanguage();
          // The interstitial loader is created only when the language code differs from "su".
          // Without a loader, loadInterstitialAd does nothing.
          if(!language.equals("su")) {
              interstitialLoader = new InterstitialAdLoader(this);
              interstitialLoader.setAdLoadListener(new InterstitialAdLoadListener() {

                  @Override
                  public void onAdLoaded(InterstitialAd interstitialAd) {
                      MainActivity.this.interstitialAd = interstitialAd;
                      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                      long ads_time = preferences.getLong("ads_time", 0);
                      // Each successful load moves "ads_time" forward only if the current window
                      // has already passed. For example, a load at time T with ads_time at T − 1
                      // stores T + 1,800,000.
                      if ((System.currentTimeMillis()) > (ads_time + adIntervalMs)) {
                          SharedPreferences.Editor preferencesEditor = preferences.edit();
                          preferencesEditor.putLong("ads_time", System.currentTimeMillis() + adIntervalMs);
                          preferencesEditor.apply();
                      }
                  }

                  @Override
                  public void onAdFailedToLoad(AdRequestError adRequestError) {}
              });
          }
            try {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // Seeds "ads_time" on the first run, so the first window ends 30 minutes after
                // install.
                if(preferences.getLong("ads_time", 0)==0) {
                        SharedPreferences.Editor preferencesEditor = preferences.edit();
                        preferencesEditor.putLong("ads_time", System.currentTimeMillis() + adIntervalMs);
                        preferencesEditor.apply();
                }
            }
            catch (Exception e){}
        }
        // Records the starting desktop mode, so that onConfigurationChanged can compare against
        // it.
        lastDesktopMode=isSamsungDesktopMode();
    }

    /**
     * Reacts only to the "btMessage" extra; an intent without it is ignored. Calling the
     * fragment's onResume directly makes it redraw from the current InfoWidget state without any
     * lifecycle change.
     */
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("btMessage");
            if (action == null) return;
            if (action.equals("BT_UPDATE") ) {
                // "BT_UPDATE" refreshes the device-list tab.
                tabs[1].fragment.onResume();
            }
            if (action.equals("STATE_CONNECT")) {
                try {
                    InfoWidget.pendingConnect=intent.getBooleanExtra("progress", false);
                    Fragment fragment = tabs[1].fragment;
                    // "STATE_CONNECT" records whether a connection is in progress in
                    // InfoWidget.pendingConnect before refreshing the list. A missing fragment
                    // makes the whole activity recreate instead.
                    if(fragment==null){MainActivity.this.recreate(); return;}
                    fragment.onResume();
                }
                catch (Exception e){}
            }
           else if (action.equals("Custom_bat")) {
            }

        }
    };

    /**
     * Billing state lives in its own "BluetoothBilling" file, separate from the default
     * preferences that clearPreferences and the rest of the class use.
     */
    private SharedPreferences.Editor getPrefsEditor() {
        return getApplicationContext().getSharedPreferences("BluetoothBilling", Context.MODE_PRIVATE).edit();
    }

    private SharedPreferences getPrefs() {
        return getApplicationContext().getSharedPreferences("BluetoothBilling", Context.MODE_PRIVATE);
    }

    /**
     * Undoes what onCreate and onStart set up: it unregisters the receiver and destroys the
     * alternative ad view. Exceptions from either step are ignored so that super.onDestroy always
     * runs.
     */
    @Override
    protected void onDestroy() {
        inForeground = false;
        isCreated=false;
        try {
            if(messageReceiver!=null)unregisterReceiver(messageReceiver);
        }
        catch(Exception e){}

        try {
            if(smallAdView!=null)smallAdView.destroy();
        }
        catch (Exception e){}
        System.gc();
        super.onDestroy();
    }

    // Back needs a second press within 2 seconds to exit
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Back is intercepted. The first press, or any press more than 2000 ms after the
        // previous one, shows the hint and restarts the window. A second press inside it calls
        // exitApp.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                ToastMessage message = new ToastMessage(getApplicationContext(), getString(R.string.pressagain), Toast.LENGTH_SHORT);
                message.show();
                lastBackPressTime = System.currentTimeMillis();
             } else {
                exitApp();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

     /**
      * Unlike showTabNext, this has no upper clamp, which is what lets the help button reach tab
      * 5. Any failure in the transaction is swallowed.
      */
     public void showTabPrevious() {
        if (currentTab <= 0) currentTab = 0;
        // When the TWS tab is hidden, moving back from tab 4 lands on tab 2 instead of 3.
        if(currentTab==3 && !showTwsTab)currentTab=2;
        // Holders can be null after onConfigurationChanged or on a new index, so the missing one
        // is recreated before it is dereferenced below.
        if (tabs[currentTab] == null) {
            switch (currentTab){
                case 0 : { tabs[0] = new FragmentHolder(0, new BatteryFragment()); break;}
                case 1 : { tabs[1] = new FragmentHolder(1, new DeviceListFragment()); break;}
                case 2 : { tabs[2] = new FragmentHolder(2, new TabFragment());break;}
                case 3 : { tabs[3] = new FragmentHolder(3, new TwsSettingsFragment());break;}
                case 4 : { tabs[4] = new FragmentHolder(4, new EqualizerFragment());break;}
                case 5 : { tabs[5] = new FragmentHolder(5, new HelpFragment());break;}
            }
        }
        updateTabMarker(currentTab);
        try {
        FragmentTransaction t = getFragmentManager().beginTransaction();
        t.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
        if (tabs[currentTab].fragment.isVisible())
            t.replace(R.id.fragmentcontainer, tabs[currentTab].fragment);
        else
            t.replace(R.id.fragmentcontainer, tabs[currentTab].fragment);
        t.addToBackStack("Swip");
        t.commit();
        // executePendingTransactions makes the swap take effect before the method returns, so code
        // that runs afterwards sees the new fragment attached.
        getFragmentManager().executePendingTransactions();
        }
        catch (Exception e){}
    }

    /**
     * Shows a confirmation dialog whose OK button clears connection preferences, stops
     * BluetoothMusic and BoosterService, refreshes the widgets and resets Bluetooth. That reset
     * ends by exiting the process.
     */
    public void showResetDialog() {
        DialogInterface.OnClickListener resetListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The application context is used throughout because the process is about to end
                // and the dialog's owner may already be gone.
                clearPreferences(getApplicationContext());
                stopService(new Intent(getApplicationContext(), BluetoothMusic.class));
                stopService(new Intent(getApplicationContext(), BoosterService.class));
                resetBluetooth();
                InfoWidget.pendingConnect=false;
                InfoWidget.updateWidget(getApplicationContext(), InfoWidget.position,false,"Main_dialog");
                BoostWidget.updateWidgets(getApplicationContext());
            }
        };
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        AlertDialog dialog;

        AlertDialog.Builder builder = null;

        // Maps the saved theme to a dialog style. For any unknown value, 0 is passed, and the
        // builder then uses the default alert dialog theme.
        int themeChoice=loadTheme();
        int theme=0;
        switch(themeChoice) {
            case 0: theme=R.style.AlertBlueDialogTheme;break;
            case 1: theme=R.style.AlertBlackDialogTheme;break;
            case 2: theme=R.style.AlertTrDialogTheme;break;
            case 3: theme=R.style.AlertLargeStyle1;break;
            default:  theme=0;break;
        }
        String body= getString(R.string.resetbtmessage);
        builder = new AlertDialog.Builder(this, theme).setTitle("Reset")
                    .setMessage(body)
                    .setNegativeButton(android.R.string.cancel, cancelListener)
                    .setPositiveButton(android.R.string.ok, resetListener);

        dialog = builder.show();

        // The buttons exist only after show() has created the dialog, so the colors are set after
        // show(). The dark theme (1) gets orange buttons; all other themes get teal_200.
        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if(themeChoice==1) btnPositive.setTextColor(getResources().getColor(R.color.orange));
        else
            btnPositive.setTextColor(getResources().getColor(R.color.teal_200));

        Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if(themeChoice==1) btnNegative.setTextColor(getResources().getColor(R.color.orange));
        else
        btnNegative.setTextColor(getResources().getColor(R.color.teal_200));
    }

    /**
     * Clamps currentTab to 0 to 4 and skips a hidden TWS tab by going forward to 4. It then
     * rebuilds a missing holder, moves the marker and replaces the container's fragment with a
     * slide animation.
     */
    public void showTabNext() {
        if (currentTab <= 0) currentTab = 0;
        // The upper clamp means tab 5 (help) is never reached through this method.
        if(currentTab>4) currentTab=4;
        if(currentTab==3 && !showTwsTab)currentTab=4;
         if (tabs[currentTab] == null) {
            switch (currentTab){
                case 0 : { tabs[0] = new FragmentHolder(0, new BatteryFragment()); break;}
                case 1 : { tabs[1] = new FragmentHolder(1, new DeviceListFragment()); break;}
                case 2 : { tabs[2] = new FragmentHolder(2, new TabFragment());break;}
                case 3 : { tabs[3] = new FragmentHolder(3, new TwsSettingsFragment());break;}
                case 4 : { tabs[4] = new FragmentHolder(4, new EqualizerFragment());break;}
                case 5 : { tabs[5] = new FragmentHolder(5, new HelpFragment());break;}
            }
        }
         updateTabMarker(currentTab);
        FragmentTransaction t = getFragmentManager().beginTransaction();
        t.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
        // If the target fragment is already showing, the transaction carries no operation and only
        // adds a "Swip" back-stack entry.
        if (tabs[currentTab].fragment.isVisible())
            ;
        else
            t.replace(R.id.fragmentcontainer, tabs[currentTab].fragment);
        t.addToBackStack("Swip");
        t.commit();
        // Runs the commit immediately. Unlike showTabPrevious, exceptions here are not caught.
        getFragmentManager().executePendingTransactions();
    }

    boolean initialized=true;
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Returns early when there is no adapter or no bonded device. In that case the switch and
     * TWSService are left as they are.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BluetoothAdapter bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter==null) return;
        try {
            int n= bluetoothAdapter.getBondedDevices().size();
            if (n==0) {
                ToastMessage m = new ToastMessage(this, getString(R.string.no_device), Toast.LENGTH_SHORT);
                m.show();
                return;
            }
        }
        catch (Exception e){}
        if(!showTwsTab)findViewById(R.id.btn3).setVisibility(View.GONE);
        // The sync is posted 100 ms later on this thread's looper instead of running straight
        // away.
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    // When App.silentSwitchUpdate is set, the listener is detached around
                    // setChecked. That way, restoring the saved state does not run switchListener,
                    // which would start or stop BluetoothMusic.
                    if (!App.silentSwitchUpdate) {
                        powerSwitch.setChecked(powerOn);
                    } else {
                        powerSwitch.setOnCheckedChangeListener(null);     // simply detach the listener
                        powerSwitch.setChecked(powerOn);
                        powerSwitch.setOnCheckedChangeListener(switchListener);
                    }
                } catch (Exception e) {
                }
                try {
                    // Keeps TWSService in line with the "startLEService" preference. If the
                    // preference is on and the service is not flagged as running, any stale
                    // instance is stopped and a new one is started. If the preference is off but
                    // the service is flagged as running, it is stopped.
                    if (leServiceEnabled) {
                        if (!TWSService.serviceRunning) {
                            try {
                                stopService(new Intent(getApplicationContext(), TWSService.class));
                            } catch (Exception e) {
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                startForegroundService(new Intent(getApplicationContext(), TWSService.class));
                            else
                                startService(new Intent(getApplicationContext(), TWSService.class));
                        }
                    } else if (TWSService.serviceRunning)
                        stopService(new Intent(getApplicationContext(), TWSService.class));
                } catch (Exception e) {
                }
            }
        };
        handler.postDelayed(runnable,100);
    }

    boolean lastDesktopMode ;
    boolean isDesktopMode ;
    private boolean adsLoading=false;

    /**
     * Handles a pending restart, makes sure Bluetooth is on, then builds ads and reconnects
     * billing. All of this runs again each time the activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // restartPending is cleared before recreate(), so the recreated instance does not loop.
        // The rest of this method still runs on the current instance.
        if(restartPending){
            restartPending=false;
            InfoWidget.devices = null;
            BluetoothDeviceUtils.refreshDevices(this);
            this.recreate();
        }
        BluetoothAdapter bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter==null) return;
        // With Bluetooth off, the method asks the user to enable it and returns. Ads, billing and
        // the foreground flags are then skipped until a later onStart finds Bluetooth on.
        if (!bluetoothAdapter.isEnabled()) {
            try {// Bluetooth is disabled
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 0);
            } catch (Exception e) {
            }
            return;
        }
        View p=findViewById(android.R.id.content);
        isResumed=true;
        inForeground = true;
        currentActivity=this;
        updateTabMarker(currentTab);
        TabFragment.adsEnabled=isMusicPurchased();
        // The consent manager exists only when ads are enabled. When consent is required, the
        // options menu is invalidated once the update finishes.
        if(TabFragment.adsEnabled){
            try {
                MainActivity activity = this;
                consentManager = new ConsentManager(this);
                consentManager.requestConsentUpdate(consentError -> {
                    if(activity.consentManager.isConsentRequired()) activity.invalidateOptionsMenu();
                });
            }
            catch (Exception e){}
        }
        if(TabFragment.adsEnabled)loadInterstitialAd();

        App app=App.getInstance();app.attachActivity(this);
        FrameLayout adLayout = findViewById(R.id.adLayout);
        adLayout.removeAllViews();
        String language= Locale.getDefault().getLanguage();
        // Uses the same language test as onCreate. When the language is not "su", a new banner is
        // built each time, and the previous one is destroyed first. Otherwise the Mobile Ads
        // AdView path below is used.
        if(!language.equals("su")) {
            if(TabFragment.adsEnabled) {
                if(bannerAd !=null) bannerAd.destroy();
                bannerAd =new BannerAdView(this);
            int width = app.screenWidth + 10;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
                // The fixed size reuses the adaptive width and height computed by getAdSize, so
                // both banner paths size the same way.
                bannerAd.setAdSize(BannerAdSize.fixedSize(this, getAdSize().getWidth(), getAdSize().getHeight()));
            bannerAd.setAdUnitId("YANDEX_BANNER_AD_UNIT_ID");
            ((FrameLayout) findViewById(R.id.adLayout)).addView(bannerAd, layoutParams);
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAd.setBannerAdEventListener(bannerListener);
            bannerAd.loadAd(adRequest);
            }
        }
        else {
            // The old view is destroyed and cleared even when ads are now disabled, so a purchase
            // removes it on the next start.
            if(smallAdView!=null) smallAdView.destroy();
            smallAdView=null;
            if(TabFragment.adsEnabled) {
                smallAdView=new AdView(this);
                int width = app.screenWidth + 10;
                ViewGroup.LayoutParams layoutParams =
                        new ViewGroup.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
                AdSize adSize = getAdSize();
                smallAdView.setAdSize(adSize);
                smallAdView.setAdUnitId(getString(R.string.AD_UNIT_ID));
                ((FrameLayout)findViewById(R.id.adLayout)).addView(smallAdView, layoutParams);
                com.google.android.gms.ads.AdRequest.Builder builder=new com.google.android.gms.ads.AdRequest.Builder();
                com.google.android.gms.ads.AdRequest adRequest=builder.build();
                smallAdView.loadAd(adRequest);
                smallAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed(){ }
                    @Override
                    public void onAdOpened() { }
                    @Override
                    public void onAdClicked(){
                        super.onAdClicked();
                    }
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        super.onAdFailedToLoad(error);
                    }
                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                    }

                    @Override
                    public void onAdLoaded() {
                        // The null check matters because clearAdContainer may clear smallAdView
                        // before the load callback arrives.
                        if (smallAdView != null) {
                            smallAdView.setVisibility(View.VISIBLE);
                        }
                    }
                });
                if(App.firstAdShow){
                    App.firstAdShow=false;
                }
            }
        }
        // A new billing client is built on every start. Owned purchases are re-read each time, so
        // the ad flag follows the store even if local preferences were lost.
        connectBilling();
        try {
            ImageView helpSignView = findViewById(R.id.help_sign);
            // If consentManager was never created, for example because ads are off, the call
            // throws and the help icon keeps its current visibility.
            if (consentManager.isConsentRequired()) {helpSignView.setVisibility(View.VISIBLE);}
            else  helpSignView.setVisibility(View.GONE);
        }
        catch (Exception e){}
    }

    BannerAdEventListener bannerListener = new BannerAdEventListener() {
        @Override
        public void onAdLoaded() {
            if (MainActivity.currentActivity != null && !MainActivity.currentActivity.isFinishing()){
            }
        }
        @Override
        public void onAdFailedToLoad(AdRequestError adRequestError) {
            if (MainActivity.currentActivity != null && !MainActivity.currentActivity.isFinishing()){
            }

        }
        @Override
        public void onAdClicked() {
            if (MainActivity.currentActivity != null && !MainActivity.currentActivity.isFinishing()){
            }
        }
        @Override
        public void onLeftApplication() {
            if (MainActivity.currentActivity != null && !MainActivity.currentActivity.isFinishing()){
            }
        }
        @Override
        public void onReturnedToApplication() {
            if (MainActivity.currentActivity != null && !MainActivity.currentActivity.isFinishing()){
            }
        }
        @Override
        public void onImpression(ImpressionData impressionData) {
            if (MainActivity.currentActivity != null && !MainActivity.currentActivity.isFinishing()) {
            }
        }
    };

    /**
     * Saves the selected device and destroys the banner. onStart always builds a new banner, so
     * nothing here needs to be restored.
     */
    @Override
    protected void onStop() {
        super.onStop();

        isCreated=false;
        inForeground = false;

        try {
            // Persists the widget's selected position, so the same device is chosen next time.
            BluetoothDeviceUtils.saveDevice(MainActivity.this, InfoWidget.position);
        }
        catch (Exception e){}
        try {
            if(bannerAd !=null) bannerAd.destroy();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    /**
     * Stores whether this app is the resolved voice-command handler. apply() writes
     * asynchronously, which is acceptable here because nothing in this class reads the value back.
     */
    protected void saveSwitchVolCom(Context context,boolean bNew) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("switchVolCom", bNew);
        editor.apply();
    }

    /**
     * Writes the current powerOn field under "flagPower". Callers set the field before calling,
     * and loadPreferences reads the value back.
     */
    protected void saveFlagPower(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("flagPower",powerOn );
        editor.apply();
    }

    /**
     * Reacts to the power switch. It refuses to turn on without known devices, starts
     * BluetoothMusic when switched on, and tears down the watchdog, service and headset profiles
     * when switched off.
     */
    CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // If the device list has not loaded (it is null), the switch is forced off. That
            // setChecked(false) call re-enters this listener, and the else branch sets the same
            // value again, which triggers nothing further.
            if(InfoWidget.devices!=null) {
                if (InfoWidget.devices.length == 0) {
                    ToastMessage m = new ToastMessage(getApplicationContext(), getString(R.string.no_device), Toast.LENGTH_SHORT);
                    m.show();
                    buttonView.setChecked(false);
                    return;
                }
                // Turning on persists the flag before starting the service, so that the widget
                // update just after it already reads the new state.
                if (isChecked) {
                    powerOn = true;
                    saveFlagPower(MainActivity.this.getApplicationContext());
                    InfoWidget.updateWidget(getApplicationContext(), InfoWidget.position,false,"Main_switchListern");
                    powerSwitch.setText(R.string.poweron);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        startForegroundService(new Intent(getApplicationContext(), BluetoothMusic.class));
                    else
                        startService(new Intent(getApplicationContext(), BluetoothMusic.class));
                } else {
                    // The preferences are reloaded only to get the current watchdog id. This also
                    // overwrites powerOn, which the next lines set to false anyway.
                    loadPreferences();
                    try {
                        WorkManager.getInstance().cancelWorkById(watchdogWorkId);
                    } catch (Exception e) {
                    }
                    powerOn = false;
                    saveFlagPower(MainActivity.this.getApplicationContext());
                    InfoWidget.updateWidget(getApplicationContext(), InfoWidget.position,false,"switchListern");
                    powerSwitch.setText(R.string.poweroff);
                    try {
                        stopService(new Intent(getApplicationContext(), BluetoothMusic.class));
                        stopService(new Intent(MainActivity.this.getBaseContext(), BluetoothMusic.class));
                    } catch (Exception e) {
                    }
                    BluetoothMusic.running = false;

                    // Calls setProfileState on the HeadsetConnector for the current widget
                    // position, first with (2, 3), then with (1, 3), with a 10 ms sleep on the UI
                    // thread between the two calls.
                    HeadsetConnector connector = new HeadsetConnector(getApplicationContext());
                    connector.setProfileState(2, 3, InfoWidget.position);
                    SystemClock.sleep(10);
                    connector.setProfileState(1, 3, InfoWidget.position);
                    // If the list is not empty, the selected device is marked as neither playing
                    // nor connected, so the widgets stop showing it as active.
                    if (InfoWidget.devices != null) {
                        if (InfoWidget.devices.length == 0) return;
                        DeviceInfo device = InfoWidget.devices[InfoWidget.position];
                        device.playing = false;
                        device.connected = false;
                    }
                }
            }
            else
                buttonView.setChecked(false);
        }
    };

    /**
     * Turns the adapter off only if it is on. Any exception, for example from a missing adapter,
     * is dropped.
     */
    public void disableBluetooth(){
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter.isEnabled()) bluetoothAdapter.disable();
        }
        catch (Exception e){}
    }

    /**
     * The counterpart of disableBluetooth: it turns the adapter on only if it is off and drops any
     * exception.
     */
    public void enableBluetooth(){
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!bluetoothAdapter.isEnabled()) bluetoothAdapter.enable();
        }
        catch (Exception e){}
    }

    /**
     * Turns Bluetooth off at once, then after 4000 ms turns it back on, waits 1500 ms and ends the
     * process. About 5.5 seconds pass in total, and the last 1.5 s block the main thread.
     */
    public void resetBluetooth(){
        disableBluetooth();
        ToastMessage message=new ToastMessage(getApplicationContext(), "Reset Bluetooth", Toast.LENGTH_LONG);
        message.show();
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                enableBluetooth();
                SystemClock.sleep(1500);
                System.exit(0);
            }
        };
        handler.postDelayed(runnable, 4000);
    }

    /**
     * TabFragment forwards purchase requests here, and only the "onBilling" action starts the
     * purchase flow.
     */
    @Override
    public void onBillingEvent(String action) {
        if (action.contentEquals("onBilling")) {
            launchPurchaseFlow();
        }
    }
    /**
     * Despite its name, true means ads are shown. The default is true, so a fresh install shows
     * ads until billing records the purchase.
     */
    private boolean isMusicPurchased(){
        return getPrefs().getBoolean("purchasemusic", true);
    }
    private BillingClient billingClient;
    /**
     * Product details found for "btwidget.mag.ads.disable". The field stays null until the details
     * query in connectBilling succeeds.
     */
    private ProductDetails adProduct;
    /**
     * Handles the store's purchase updates. A purchased item turns ads off and clears the
     * container. A cancelled purchase or one reported as already owned stores true, leaving ads on
     * until the next purchase query in connectBilling finds the purchase.
     */
    private final g_2 purchaseListener = new g_2() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // When the result's c() equals OK, every purchase whose c() equals PURCHASED is
            // handled and persisted. A null list skips all of them.
            if (billingResult.c()==BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase p:purchases) if (p.c() == Purchase.PurchaseState.PURCHASED) {
                    handlePurchase(p);
                    TabFragment.adsEnabled =false;
                    savePurchaseState(false);
                    clearAdContainer();
                }
            } else if (billingResult.c()==BillingClient.BillingResponseCode.USER_CANCELED) {
                savePurchaseState(true);
            }else if (billingResult.c()==BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                savePurchaseState(true);
            }else if (billingResult.c()==BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                savePurchaseState(false);
                TabFragment.adsEnabled =false;
                clearAdContainer();
            }
        }
    };

        /**
         * Only purchases whose c() equals PURCHASED and whose f() is false are processed. For
         * those, it builds a_2 params from purchase.d() and hands them to billingClient.a together
         * with acknowledgeListener.
         */
        void handlePurchase(Purchase purchase) {
            if (purchase.c() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.f()) {
                    a_2 params = a_2.b()
                            .b(purchase.d())
                            .a();
                    billingClient.a(params, acknowledgeListener);
                }
            }
        }

    /**
     * Receives the result of billingClient.a and ignores it, so a failure there leaves no trace.
     */
    A0.b_2 acknowledgeListener=new A0.b_2() {
            @Override
            public void a(BillingResult billingResult) {

            }
        };

    /**
     * Builds a new client each call, with purchaseListener and the pending-purchases params, then
     * connects. All queries wait inside onBillingSetupFinished, so they run only after setup
     * returns OK.
     */
    public void connectBilling() {
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.c().b().a();
        billingClient = BillingClient.e(this)
                .c(purchaseListener)
                .b(pendingPurchasesParams)
                .a();
        billingClient.h(new A0.d_2() {
            @Override public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.c()== BillingClient.BillingResponseCode.OK) {
                    QueryProductDetailsParams productParams = QueryProductDetailsParams.a().b(Collections.singletonList(QueryProductDetailsParams.Product.a().
                            b("btwidget.mag.ads.disable").c(BillingClient.ProductType.INAPP).a())).a();
                    // found is a field of this anonymous listener, so it starts out false for
                    // every query. If no owned purchase is found, "purchasemusic" is set back to
                    // true, and ads return after a refund or on another account.
                    billingClient.g(A0.h_2.a().b(BillingClient.ProductType.INAPP).a(),new f_2(){
                        boolean found=false;
                        @Override
                        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases){
                            // Each purchased item is handled if f() is false, and the ad container
                            // is cleared in every case.
                            for (Purchase purchase : purchases) if (purchase.c() == Purchase.PurchaseState.PURCHASED) {
                                if (purchase != null && !purchase.f()) {
                                    handlePurchase(purchase);
                                }
                                clearAdContainer();
                                found=true;
                            }
                            if(!found)
                            {savePurchaseState(true);}
                        }
                    });
                    // Keeps only the details whose c() matches the ad-removal product id.
                    // launchPurchaseFlow stays a no-op until this callback has run.
                    billingClient.f(productParams, new e_2() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
                            if (billingResult.c()== BillingClient.BillingResponseCode.OK) {
                                for (ProductDetails productDetails : productDetailsResult.a()) {
                                    if (productDetails != null && TextUtils.equals("btwidget.mag.ads.disable", productDetails.c())) {
                                        adProduct = productDetails;
                                    }
                                }
                                for (UnfetchedProduct product : productDetailsResult.b()) {
                                }
                            }
                        }
                    });
                } else if (billingResult.c()==BillingClient.BillingResponseCode.ERROR) {
                } else {
                }
            }
        });
    }

    // Samsung DeX: the config's desktop flag equals the "enabled" constant
    boolean isSamsungDesktopMode()
    {
        // Compares the Configuration class's static SEM_DESKTOP_MODE_ENABLED constant with this
        // instance's semDesktopModeEnabled field through reflection. The object passed to the
        // first getInt is ignored because that field is static.
        Configuration conf = getResources().getConfiguration();
        try
        {
            Class<?> configClass = conf.getClass();
            // On platforms without these fields, getField throws NoSuchFieldException, which is
            // caught and gives false.
            if (configClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(configClass)
                    == configClass.getField("semDesktopModeEnabled").getInt(conf)) {
                return true;
            }
        }
        catch ( NoSuchFieldException|IllegalAccessException|IllegalArgumentException e) {}
        return false;
    }

    /**
     * Silently does nothing until the product details have arrived. The outcome of the flow comes
     * back through purchaseListener.
     */
    public void launchPurchaseFlow() {
        if (adProduct == null) return;
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Collections.singletonList(
                BillingFlowParams.ProductDetailsParams.a().b(adProduct).a());
        BillingFlowParams flowParams = BillingFlowParams.a().b(productDetailsParamsList).a();
        billingClient.d(this, flowParams);
    }

    /**
     * The flags are set on every call, even when a cleanup is already running. isCleanupRunning is
     * true only while the runnable executes, so several calls before the delay ends each post
     * their own cleanup.
     */
    private void clearAdContainer() {

        savePurchaseState(false);
        TabFragment.adsEnabled =false;
        if (isCleanupRunning) return;
        // The view work is posted to the main looper, so the cleanup can be called from billing
        // callbacks. The one-second delay comes before the ad layout is hidden and emptied.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    isCleanupRunning = true;
                    TabFragment.clearAdState();
                    FrameLayout frameLayout = (FrameLayout) findViewById(R.id.adLayout);
                    frameLayout.setVisibility(View.GONE);
                    frameLayout.removeAllViews();
                    if (smallAdView != null) smallAdView.destroy();
                    smallAdView = null;
                    isCleanupRunning = false;
                } catch (Exception e) {
                    isCleanupRunning = false;
                }
            }
        };
        handler.postDelayed(runnable,1000);
    }

    /**
     * Opens the system Bluetooth settings screen. If no activity handles the action, the exception
     * is swallowed and nothing opens, while restartPending stays set for the next onStart.
     */
    private void openBluetoothSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
        }
    }
}
