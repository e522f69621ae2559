/*
 * Runs a home-screen Bluetooth widget that shows one bonded device, taken from the static devices
 * array at index position, and handles the widget's own click broadcasts. onUpdate and every click
 * action end in updateWidget, which builds one RemoteViews from that device's flags, rebinds the
 * four click PendingIntents and pushes the views to every instance. Phone and headset clicks
 * toggle profile connections through HeadsetConnector and raise pendingConnect. The battery click
 * starts BatteryBTService after a one-second timer, and the list click opens a device-list overlay
 * whose ListView is filled through loadDevices and the Handler. State lives in static fields, so
 * each entry point loads devices with BluetoothDeviceUtils.loadState when it is still null before
 * indexing it.
 */
package mag.com.bluetoothwidget.free;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import app.fragments.BluetoothDeviceUtils;
import app.fragments.ToastMessage;
import app.fragments.WidgetTouchListener;

import batteryalarm.BatteryAlarmScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import connection.HeadsetConnector;

import mag.com.bluetoothwidget.free.batt.service.BatteryBTService;

import devicelist.DeviceAdapter;
import devicelist.DeviceInfo;
import devicelist.DeviceItem;

import preferences.PreferenceHelper;

/**
 * The provider is a BroadcastReceiver, and per-receive data is kept on the instance, so anything
 * that must last between clicks is held in the static fields.
 */
public class InfoWidget extends AppWidgetProvider  {
    /**
     * onReceive matches these action values as string literals rather than through the constants,
     * so a changed value here has to be changed in the matching case label too.
     */
    public static final String ACTION_PHONE = "android.appwidget.action.ACTION_WIDGET_PHONE";
    public static final String ACTION_HEADSET = "android.appwidget.action.ACTION_WIDGET_HEADSET";
    public static final String ACTION_BATTERY = "mag.com.bluetoothwidget.free.InfoWidget.ACTION_WIDGET_BATTERY";
    public static final String ACTION_POWER = "android.appwidget.action.ACTION_WIDGET_POWER";
    /**
     * Despite its name, this holds the action that opens the device-list overlay.
     */
    public static final String ACTION_NAME = "android.appwidget.action.ACTION_WIDGET_LIST";
    /**
     * The overlay currently added to the window manager, or null; the list action removes any
     * earlier one before it inflates a new one.
     */
    public static View popupView;

    /**
     * Shared device table, indexed by position; it stays null until BluetoothDeviceUtils.loadState
     * fills it.
     */
    public static volatile DeviceInfo[] devices;
    /**
     * While true, the widget shows its progress bar. It is set just before a profile connect is
     * requested and cleared when Bluetooth is off or the connect has settled.
     */
    public static boolean pendingConnect;
    /**
     * Index into devices of the device the widget shows; updateWidget and every click action read
     * it.
     */
    public static volatile int position = 0;
    /**
     * Mirrors the "startLEService" preference (default false); the battery click refreshes it.
     */
    static boolean leServiceEnabled;
    /**
     * While true, updateWidget sends the BTNotificationReceiver broadcast; when updateWidget finds
     * it false, it sets it back to true and schedules the process to exit.
     */
    private static boolean broadcastEnabled = true;
    /**
     * Twelve icons: indices 0 to 10 are ten-percent steps, and index 11 marks a level outside
     * 0..100.
     */
    public static final int[] levelIcons = {R.drawable.v_c_0, R.drawable.v_c_10, R.drawable.v_c_20, R.drawable.v_c_30, R.drawable.v_c_40, R.drawable.v_c_50,
            R.drawable.v_c_60, R.drawable.v_c_70, R.drawable.v_c_80, R.drawable.v_c_90, R.drawable.v_c_100, R.drawable.v_c_};
    private WindowManager.LayoutParams layoutParams;
    private LayoutInflater inflater;
    /**
     * Set by the list action to the overlay's ListView, so the Handler fills the list of the
     * overlay that was just inflated.
     */
    ListView listView;
    /**
     * Captured at the start of onReceive so the Handler can build its DeviceAdapter later.
     */
    Context context;
    /**
     * Address read from HeadsetConnector.device in the list action and handed to loadDevices; it
     * stays empty if that lookup fails.
     */
    public String address = "";
    /**
     * Count returned by loadBondedDevices; while it is -1, the Handler's loop adds no rows.
     */
    int deviceCount = -1;

    /**
     * Detaches the overlay only when it still has a parent; any exception, including popupView
     * being null, is swallowed.
     */
    public static void removePopupView(Context context){
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (popupView.getParent() !=  null) {
                windowManager.removeView(popupView);
                // popupView is cleared only after a successful removal, so a detached view keeps
                // its reference.
                popupView = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns false when there is no adapter; STATE_TURNING_ON and STATE_TURNING_OFF also count as
     * off.
     */
    private boolean isBluetoothOn() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        } else {
            return mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
        }
    }

    private static void loadLeServiceSetting(Context context) {
        leServiceEnabled = PreferenceHelper.getPreferences(context).getBoolean("startLEService", false);
    }

    /**
     * Maps a percentage to an icon by rounding to the nearest ten: 47 becomes 4.7, rounds to 5 and
     * gives v_c_50; 95 rounds half up to 10 and gives v_c_100; 150 gives index 11.
     */
    public static int getLevelIcon(int level) {
        int result;
        if (level <= 0) result = levelIcons[0];
        else if (level > 100) result = levelIcons[11];
        else {
            // Only levels 1..100 reach this line, so the index is always between 0 and 10.
            result = levelIcons[Math.round(level / 10.0F)];
        }
        // A negative level also lands in the first branch, but it gets the out-of-range icon here
        // instead of v_c_0.
        if (level < 0) return R.drawable.v_c_;
        return result;
    }

    /**
     * Built without a Looper argument, so messages run on the thread that created the provider;
     * loadDevices posts to it, and the list is filled after onReceive returns.
     */
    Handler handler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {
            // The if covers only the try statement; any other arg1 value skips straight to return
            // false.
            if (msg.arg1 == 10)
            try {
                final ArrayList<DeviceItem> deviceList = new ArrayList<>();
                if (devices == null) return true;
                // Copies the first deviceCount entries into display rows; an index error from a
                // short array is swallowed, and the list is then left without an adapter.
                for (int i = 0; i < deviceCount; i++) {
                    deviceList.add(new DeviceItem(String.valueOf(devices[i].id), devices[i].name, devices[i].description, devices[i].iconRes, devices[i].address, devices[i].profile, devices[i].connected, devices[i].batteryLevel, devices[i].active));
                }
                DeviceAdapter adapter = new DeviceAdapter(context, deviceList);
                InfoWidget.this.listView.setAdapter(adapter);
            } catch (Exception e) {

            }
            return false;
        }
    });


    /**
     * Synchronized on the class because callers share the static table. The action argument is not
     * read. Every call in this file passes get as false.
     */
    public static synchronized void updateWidget(final Context context, int position, boolean get, String action) {
        if (get) {
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // The address comes from InfoWidget.position, but the connection result and
                // saveDevice use the position argument.
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(devices[InfoWidget.position].address);
                devices[position].connected = BluetoothDeviceUtils.isDeviceConnected(device);
                BluetoothDeviceUtils.saveDevice(context, position);
            } catch (Exception e) {

            }
        }
        try {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.info_layout);

            // Theme 1 selects the widg_t background with near-white text; any other stored value
            // selects widg with dark gray text.
            int myTheme = PreferenceHelper.getPreferences(context).getInt("mywtheme", 0);
            if (myTheme == 1) {
                // RemoteViews.setColor with a color resource exists only from API 31, so older
                // systems keep the icons' default tint.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    remoteViews.setColor(R.id.bluetoothicon, "setColorFilter", R.color.color_blue_one_ss);
                    remoteViews.setColor(R.id.headBattIcon, "setColorFilter", R.color.color_blue_one_ss);
                }
                remoteViews.setInt(R.id.main_layout, "setBackgroundResource", R.drawable.widg_t);
                remoteViews.setTextColor(R.id.name, Color.argb(250, 240, 240, 240));
                remoteViews.setTextColor(R.id.battery, Color.argb(250, 240, 240, 240));
                remoteViews.setTextColor(R.id.state, Color.argb(250, 240, 240, 240));

            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    remoteViews.setColor(R.id.bluetoothicon, "setColorFilter", R.color.color_blue_on_ss);
                    remoteViews.setColor(R.id.headBattIcon, "setColorFilter", R.color.color_blue_on_ss);
                }
                remoteViews.setInt(R.id.main_layout, "setBackgroundResource", R.drawable.widg);
                remoteViews.setTextColor(R.id.name, Color.argb(250, 50, 50, 50));
                remoteViews.setTextColor(R.id.battery, Color.argb(250, 50, 50, 50));
                remoteViews.setTextColor(R.id.state, Color.argb(250, 50, 50, 50));
            }


                // The broadcast carries "btMessage" set to "BT_CONNECT" and the shown index under
                // "posic"; if sending fails, the refresh continues.
                if (broadcastEnabled) {
                    Intent intent = new Intent("BTNotificationReceiver");
                    try {
                        intent.putExtra("btMessage", "BT_CONNECT");
                        intent.putExtra("posic", InfoWidget.position);
                        context.sendBroadcast(intent);
                    } catch (Exception e) {

                    }

                }
                ComponentName thisWidget = new ComponentName(context, InfoWidget.class);
                AppWidgetManager appWidgetManager = AppWidgetManager
                        .getInstance(context);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                // A null devices throws here, and the outer catch then abandons the whole update.
                // An empty array skips the device block, but the click intents below are still
                // bound.
                if (devices.length != 0) {
                        // Falls back to "..." when the name lookup throws.
                        String name = "...";
                        try {
                            name = devices[InfoWidget.position].name;
                        } catch (Exception e) {
                        }
                        remoteViews.setTextViewText(R.id.name, name);
                        // pendingConnect decides whether the progress bar is shown.
                        if (pendingConnect)
                            remoteViews.setViewVisibility(R.id.progrBar, View.VISIBLE);
                         else remoteViews.setViewVisibility(R.id.progrBar, View.GONE);

                        if (devices[InfoWidget.position].connected) {
                            remoteViews.setViewVisibility(R.id.image_device_one_state, View.VISIBLE);
                        } else {
                            remoteViews.setViewVisibility(R.id.image_device_one_state, View.GONE);
                            // A disconnected device also loses its active flag in the shared
                            // table, so the listennow marker cannot stay shown for it.
                            devices[InfoWidget.position].active = false;
                        }
                        // This hides the headset toggle for every profile except 1; the profile 2
                        // check further down shows it again, so these two checks must stay in this
                        // order.
                        if (devices[InfoWidget.position].profile == 1) {
                            remoteViews.setViewVisibility(R.id.headBattIconA, View.VISIBLE);
                        } else
                            remoteViews.setViewVisibility(R.id.headBattIconA, View.GONE);
                        if (devices[InfoWidget.position].active) {
                            remoteViews.setViewVisibility(R.id.listennow, View.VISIBLE);
                        } else {
                            remoteViews.setViewVisibility(R.id.listennow, View.GONE);
                        }
                        remoteViews.setImageViewResource(R.id.bluetoothicon, devices[InfoWidget.position].iconRes);
                        // Battery UI is shown only for levels 1..100; 0, negatives and values
                        // above 100 hide the whole headBatt group.
                        boolean show = devices[InfoWidget.position].batteryLevel > 0 & devices[InfoWidget.position].batteryLevel <= 100;
                        if (show) {
                            remoteViews.setViewVisibility(R.id.headBatt, View.VISIBLE);
                            int ic = getLevelIcon(devices[InfoWidget.position].batteryLevel);
                            remoteViews.setImageViewResource(R.id.headBattIcon, ic);
                            remoteViews.setTextViewText(R.id.battery, String.valueOf(devices[InfoWidget.position].batteryLevel));
                        } else remoteViews.setViewVisibility(R.id.headBatt, View.GONE);
                        try {
                            // Route call audio through the Bluetooth SCO link of the active headset
                            if ((devices[InfoWidget.position].profile == 1) & (devices[InfoWidget.position].connectHeadset) & (devices[InfoWidget.position].audioMode == 2)) {
                                AudioManager audioManager = (AudioManager) App.getAppContext().getSystemService(Context.AUDIO_SERVICE);
                                // The mode is set before SCO is reset, and SCO is stopped before
                                // being re-enabled, so the link is restarted even if it was
                                // already up.
                                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                audioManager.stopBluetoothSco();
                                audioManager.setBluetoothScoOn(true);
                                // From API 31 the communication device is chosen explicitly: the
                                // last SCO entry in the available list wins. If none is found, any
                                // resulting exception is swallowed by the catch below.
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    List<AudioDeviceInfo> devicesList = audioManager.getAvailableCommunicationDevices();
                                    AudioDeviceInfo btHeadset = null;
                                    for (AudioDeviceInfo audioDeviceInfo : devicesList) {
                                        if (audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                                            btHeadset = audioDeviceInfo;
                                        }
                                    }
                                    audioManager.setCommunicationDevice(btHeadset);

                                } else audioManager.startBluetoothSco();
                                // ADJUST_SAME with FLAG_SHOW_UI leaves the volume unchanged and
                                // only brings up the system volume panel.
                                audioManager.adjustStreamVolume(6, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                            }
                        } catch (Exception e) {
                        }
                        // Profile 2 shows both the phone and headset toggles.
                        if (devices[InfoWidget.position].profile == 2) {
                            remoteViews.setViewVisibility(R.id.phoneBatt, View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.headBattIconA, View.VISIBLE);
                        } else
                            remoteViews.setViewVisibility(R.id.phoneBatt, View.GONE);
                        // The on/off icons mirror connectHeadset and connectPhone, whatever the
                        // profile is.
                        if (devices[InfoWidget.position].connectHeadset)
                            remoteViews.setImageViewResource(R.id.headBattIconA, R.drawable.bon);
                        else remoteViews.setImageViewResource(R.id.headBattIconA, R.drawable.boff);
                        if (devices[InfoWidget.position].connectPhone)
                            remoteViews.setImageViewResource(R.id.phoneBatt, R.drawable.pon);
                        else remoteViews.setImageViewResource(R.id.phoneBatt, R.drawable.poff);
                        try {
                            // Each widget is updated on its own, so one failing id does not stop
                            // the rest. These views do not yet carry the click intents; those
                            // arrive with the update at the end of the next block.
                            for (int appWidgetId : appWidgetIds) {
                                try {
                                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                                } catch (Exception e) {
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    try {
                        // All four PendingIntents use request code 0, but their actions differ, so
                        // the system keeps them as separate intents.
                        Intent phoneIntent = new Intent(context, InfoWidget.class);
                        phoneIntent.setAction("android.appwidget.action.ACTION_WIDGET_PHONE");
                        PendingIntent phonePending;
                        int pendingFlag = 0;
                        // From API 31 a PendingIntent must declare its mutability. Older systems
                        // get FLAG_ONE_SHOT, and the intent is rebuilt on the next refresh after
                        // use.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            pendingFlag = PendingIntent.FLAG_MUTABLE;
                            phonePending = PendingIntent.getBroadcast(context, 0, phoneIntent, pendingFlag);
                        } else
                            phonePending = PendingIntent.getBroadcast(context, 0, phoneIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                        remoteViews.setOnClickPendingIntent(R.id.phoneBatt, phonePending);
                        Intent batteryIntent = new Intent(context, InfoWidget.class);
                        batteryIntent.setAction("mag.com.bluetoothwidget.free.InfoWidget.ACTION_WIDGET_BATTERY");
                        PendingIntent batteryPending;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            batteryPending = PendingIntent.getBroadcast(context, 0, batteryIntent, PendingIntent.FLAG_MUTABLE);
                        } else
                            batteryPending = PendingIntent.getBroadcast(context, 0, batteryIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                        remoteViews.setOnClickPendingIntent(R.id.touchBattery, batteryPending);
                        Intent headset = new Intent(context, InfoWidget.class);
                        headset.setAction("android.appwidget.action.ACTION_WIDGET_HEADSET");
                        PendingIntent headsetP;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            headsetP = PendingIntent.getBroadcast(context, 0, headset, PendingIntent.FLAG_MUTABLE);
                        } else
                            headsetP = PendingIntent.getBroadcast(context, 0, headset, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                        remoteViews.setOnClickPendingIntent(R.id.headBattIconA, headsetP);
                        Intent devlist = new Intent(context, InfoWidget.class);
                        devlist.setAction("android.appwidget.action.ACTION_WIDGET_LIST");
                        PendingIntent listp;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // Unlike the other three, the list intent is immutable on API 31+ and
                            // uses FLAG_UPDATE_CURRENT below it.
                            listp = PendingIntent.getBroadcast(context, 0, devlist, PendingIntent.FLAG_IMMUTABLE);
                        } else
                            listp = PendingIntent.getBroadcast(context, 0, devlist, PendingIntent.FLAG_UPDATE_CURRENT);
                        remoteViews.setOnClickPendingIntent(R.id.touchList, listp);
                        // A full update of every id replaces the views with the version that has
                        // click intents bound; it also runs when devices is empty.
                        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
                        // After the refresh is pushed, the flag is restored, process exit is
                        // scheduled for 500 ms later on this thread's looper, and battery
                        // monitoring is cancelled and restarted in that order.
                        if (!broadcastEnabled) {
                            broadcastEnabled = true;
                            // Terminate the process shortly after the widget has been refreshed
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                   System.exit(0);
                                }
                            }, 500);
                            BatteryAlarmScheduler alarmScheduler = new BatteryAlarmScheduler(context);
                            BatteryAlarmScheduler.cancelBatteryWork(context);
                            alarmScheduler.startBatteryMonitoring();
                        }
                    } catch (Exception e) {
                    }

            }
            catch (Exception e) {}
            // Only asks the VM for a collection; it runs even when the update failed.
            System.gc();

    }


    /**
     * Stores the bonded-device count and posts a message with arg1 10 so the Handler rebuilds the
     * overlay list. Returns 0 when loading succeeded and 1 when it threw; the only caller ignores
     * the result.
     */
    public int loadDevices(String address){
        try {
            deviceCount = BluetoothDeviceUtils.loadBondedDevices(address);
            Message message = new Message();
            message.arg1 = 10;
            handler.sendMessage(message);
            return 0;
        }
        catch (Exception e){
            return 1;
        }
    }


    /**
     * Each custom action loads devices when it is null and then works on the entry at position. A
     * null action makes the string switch throw, and that is caught below. super.onReceive always
     * runs last, so the standard widget broadcasts still reach onUpdate.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        this.context = context;
        try {
            switch (intent.getAction()) {
                case "mag.com.bluetoothwidget.free.InfoWidget.ACTION_WIDGET_BATTERY":
                    if (devices == null) BluetoothDeviceUtils.loadState(context);
                    loadLeServiceSetting(context);
                    try {
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        // The device is resolved now; the one-second timer then starts the service
                        // from the timer's thread with the device and a "device.new" flag of true.
                        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(devices[InfoWidget.position].address);
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // From Android O a background start must go through
                                    // startForegroundService, and the service then has to call
                                    // startForeground.
                                    context.startForegroundService(new Intent(context, BatteryBTService.class)
                                            .putExtra("device.extra", device)
                                            .putExtra("device.new", true));
                                } else {
                                    context.startService(new Intent(context, BatteryBTService.class)
                                            .putExtra("device.extra", device)
                                            .putExtra("device.new", true));
                                }
                                // ends the timer's thread once the service is started
                                timer.cancel();
                            }
                        }, 1000);
                    } catch (Exception e) {

                    }
                    // The widget is refreshed at once, without waiting for the timer to start the
                    // service.
                    updateWidget(context, InfoWidget.position, false, "ACTION_WIDGET_BATTERY");
                    break;
                case "android.appwidget.action.ACTION_WIDGET_PHONE":
                    if (devices == null) BluetoothDeviceUtils.loadState(context);
                    // Marks this toggle as user-initiated before any connect or disconnect is
                    // requested.
                    devices[InfoWidget.position].userRequested = true;
                    if (isBluetoothOn()) {
                        HeadsetConnector headsetConnector = new HeadsetConnector(context);

                        // With both flags false, the connect goes through profile code 2 with
                        // state 0, and the progress bar is shown. Otherwise both flags are cleared
                        // and state 3 is sent for all three profile codes, starting with 2.
                        if (!devices[InfoWidget.position].connectPhone & !devices[InfoWidget.position].connectHeadset) {
                            pendingConnect = true;
                            headsetConnector.setProfileState(2, 0, InfoWidget.position);
                        } else {
                            devices[InfoWidget.position].connectHeadset = false;
                            devices[InfoWidget.position].connectPhone = false;
                            headsetConnector.setProfileState(2, 3, InfoWidget.position);
                            headsetConnector.setProfileState(1, 3, InfoWidget.position);
                            headsetConnector.setProfileState(3, 3, InfoWidget.position);
                        }

                    } else {
                        // With Bluetooth off, the progress bar is cleared and a toast asks the
                        // user to turn Bluetooth on; the widget is still redrawn.
                        pendingConnect = false;
                        new ToastMessage(context, context.getString(R.string.start_bluetooth), Toast.LENGTH_SHORT).show();
                    }
                    updateWidget(context, InfoWidget.position, false, "ACTION_WIDGET_PHONE");
                    break;
                case "android.appwidget.action.ACTION_WIDGET_HEADSET":
                    if (devices == null) BluetoothDeviceUtils.loadState(context);
                    devices[InfoWidget.position].userRequested = true;
                    if (isBluetoothOn()) {
                        HeadsetConnector headsetConnector = new HeadsetConnector(context);
                        // Mirrors the phone case, but connects through profile code 1 and starts
                        // the state 3 calls with 1.
                        if (!devices[InfoWidget.position].connectPhone & !devices[InfoWidget.position].connectHeadset) {
                            pendingConnect = true;
                            headsetConnector.setProfileState(1, 0, InfoWidget.position);
                        } else {
                            devices[InfoWidget.position].connectHeadset = false;
                            devices[InfoWidget.position].connectPhone = false;
                            headsetConnector.setProfileState(1, 3, InfoWidget.position);
                            headsetConnector.setProfileState(2, 3, InfoWidget.position);
                            headsetConnector.setProfileState(3, 3, InfoWidget.position);
                        }

                    } else {
                        pendingConnect = false;
                        new ToastMessage(context, context.getString(R.string.start_bluetooth), Toast.LENGTH_SHORT).show();
                    }
                updateWidget(context, InfoWidget.position, false, "ACTION_WIDGET_HEADSET");
                break;
                case "android.appwidget.action.ACTION_WIDGET_LIST":
                    if (devices == null)BluetoothDeviceUtils.loadState(context);
                    try {
                        // Any earlier overlay is removed first, so only one list window is
                        // attached at a time.
                        if (popupView != null) {
                            WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
                            windowManager.removeView(popupView);
                            popupView = null;
                        }
                    } catch (Exception ignored) {
                    }
                    // Clears the adapter's selection flag before the new list is built.
                    DeviceAdapter.itemSelected = false;
                    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    popupView = inflater.inflate(R.layout.device_list_layout, null);
                    listView = popupView.findViewById(R.id.listDevices);

                    // A single listener serves the overlay root, the title, the close image and
                    // the info text.
                    WidgetTouchListener mWidgetTouchListener = new WidgetTouchListener(this.context);
                    popupView.setOnTouchListener(mWidgetTouchListener);
                    ImageView imageView = popupView.findViewById(R.id.txt_title);
                    imageView.setOnTouchListener(mWidgetTouchListener);
                    imageView = popupView.findViewById(R.id.txt_close);
                    imageView.setOnTouchListener(mWidgetTouchListener);
                    TextView textView = popupView.findViewById(R.id.txt_stt_info);
                    textView.setOnTouchListener(mWidgetTouchListener);

                    try {
                        HeadsetConnector headsetConnector = new HeadsetConnector(context);
                        // HeadsetConnector is called with profile code 2 and state 1 only to read
                        // its device; if that throws, address keeps its current value.
                        headsetConnector.setProfileState(2, 1, InfoWidget.position);
                        BluetoothDevice device = headsetConnector.device;
                        if (device != null)
                            address = device.getAddress();

                    } catch (Exception e) {
                    }
                    // listView was assigned above, so the Handler's adapter lands on this
                    // overlay's list.
                    loadDevices(address);

                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    // Both sides come from the display width, making a square: 1080 px wide gives
                    // (1080 / 3) * 2 = 720, so the window is 720 x 720.
                    int width = (display.getWidth() / 3) * 2;
                    int height = (display.getWidth() / 3) * 2;
                    // Before Android O the overlay uses TYPE_SYSTEM_ERROR with lock-screen and
                    // screen-on flags. From O onward, app overlays must use
                    // TYPE_APPLICATION_OVERLAY.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        layoutParams = new WindowManager.LayoutParams(
                                width,
                                height,
                                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                PixelFormat.TRANSLUCENT
                                );
                    } else {
                        layoutParams = new WindowManager.LayoutParams(
                                width,
                                height,
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                                PixelFormat.TRANSPARENT
                        );
                    }

                    layoutParams.x = 0;
                    layoutParams.y = 0;

                    try {
                        // The window manager is stored in BatteryBTService's static field, which
                        // then holds the manager used to add the overlay.
                        BatteryBTService.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                        BatteryBTService.windowManager.addView(popupView, layoutParams);
                    } catch (Exception e) {
                        // The outer catch also catches RuntimeException, so a failed addView is
                        // swallowed there and super.onReceive still runs.
                        throw new RuntimeException(e);
                    }
                    break;
            }
        } catch (Exception e) {

        }
        super.onReceive(context, intent);
    }
    /**
     * The widget ids passed in are not used; updateWidget fetches every id of this provider
     * itself.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        if (devices == null) BluetoothDeviceUtils.loadState(context);
        updateWidget(context, InfoWidget.position, false, "onUpdate");

    }


}
