/*
 * Keeps an ongoing notification that shows one Bluetooth device from the shared InfoWidget.devices
 * array. Its left and right buttons move currentIndex through the list, and its OK button makes
 * the chosen device active through HeadsetConnector. System battery-level broadcasts and vendor
 * headset events are matched to a device entry, which gets the level and a time stamp. The widgets
 * are then refreshed, the level is rebroadcast, and a spoken announcement may start, spaced out by
 * canSpeak and saveTreakState. onCreate must build the notification before startForeground and
 * then registers every receiver, which onDestroy unregisters. onStartCommand replaces the
 * WorkManager watchdog that pings the service through pingReceiver.
 */
package mag.com.bluetoothwidget.free;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.view.View;
import android.widget.RemoteViews;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import compat.ChannelFactory;
import compat.ChannelInitializer;

import app.fragments.BluetoothDeviceUtils;
import app.fragments.NotificationFactory;
import app.fragments.NotificationSupport;
import batteryalarm.BatteryAlarmScheduler;
import connection.HeadsetConnector;
import devicelist.DeviceInfo;
import mag.com.bluetoothwidget.free.alarm.TimerServiceWorker;
import preferences.PreferenceHelper;
import speech.SpeechTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class BluetoothMusic extends Service {
    /**
     * Twelve slots: index 0 is for a level at or below zero, indexes 1 to 10 cover 10% steps, and
     * index 11 is for anything above 100.
     */
    public static final int[] batteryIconsDefault = {
            R.drawable.batt_d_low,
            R.drawable.batt_d_10,
            R.drawable.batt_d_20,
            R.drawable.batt_d_30,
            R.drawable.batt_d_40,
            R.drawable.batt_d_50,
            R.drawable.batt_d_60,
            R.drawable.batt_d_70,
            R.drawable.batt_d_80,
            R.drawable.batt_d_90,
            R.drawable.batt_d_100,
            R.drawable.batt_unknown
    };
    /**
     * Same twelve-slot layout as batteryIconsDefault, so getBatteryIconFor can index any style the
     * same way.
     */
    public static final int[] batteryIconsStyle1 = {
            R.drawable.batt_d_low,
            R.drawable.batt_s1_10,
            R.drawable.batt_s1_20,
            R.drawable.batt_s1_30,
            R.drawable.batt_s1_40,
            R.drawable.batt_s1_50,
            R.drawable.batt_s1_60,
            R.drawable.batt_s1_70,
            R.drawable.batt_s1_80,
            R.drawable.batt_s1_90,
            R.drawable.batt_s1_100,
            R.drawable.batt_unknown
    };
    public static final int[] batteryIconsStyle2 = {
            R.drawable.batt_d_low,
            R.drawable.batt_s2_10,
            R.drawable.batt_s2_20,
            R.drawable.batt_s2_30,
            R.drawable.batt_s2_40,
            R.drawable.batt_s2_50,
            R.drawable.batt_s2_60,
            R.drawable.batt_s2_70,
            R.drawable.batt_s2_80,
            R.drawable.batt_s2_90,
            R.drawable.batt_s2_100,
            R.drawable.batt_unknown
    };
    public static boolean ready = true;
    /**
     * Set true by onStartCommand and false by onDestroy.
     */
    public static boolean running = false;
    /**
     * Reloaded from the "speakTrek" preference by loadSpeakOnTrek on every updateNotification and
     * in onCreate and onDestroy.
     */
    public static boolean speakOnTrek = false;
    /**
     * Index into InfoWidget.devices of the device the notification shows. It starts from
     * InfoWidget.position in onCreate, the arrow buttons move it with wraparound, and OK commits
     * it.
     */
    public static int currentIndex = 0;
    /**
     * Null until updateNotification succeeds; postNotification and onCreate's startForeground both
     * dereference it, so updateNotification has to have built it first.
     */
    Notification.Builder notificationBuilder = null;
    /**
     * Handles the three button broadcasts whose PendingIntents updateNotification attaches to the
     * custom view.
     */
    BroadcastReceiver notifActionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            // The outer catch swallows any failure, such as an index into an empty or null device
            // array, so a tap then has no effect.
            try {
                String action = intent.getAction();
                if (action.equals("android.appwidget.action.ACTION_NOTIF_LEFT")) {
                    // refreshDevices is expected to fill InfoWidget.devices; if it stays null, the
                    // length read throws into the outer catch.
                    if (InfoWidget.devices == null)
                        BluetoothDeviceUtils.refreshDevices(ctx);
                    App.deviceCount = InfoWidget.devices.length;
                    // Steps back with wraparound: with 3 devices, index 0 becomes 2 and index 2
                    // becomes 1. With no devices the index becomes -1, and the array access below
                    // throws.
                    if (BluetoothMusic.currentIndex > 0)
                        --BluetoothMusic.currentIndex;
                    else
                        BluetoothMusic.currentIndex = App.deviceCount - 1;
                    // A slot with no name makes the list reload before the name is shown.
                    if (InfoWidget.devices.length != 0
                            && InfoWidget.devices[BluetoothMusic.currentIndex].name == null)
                        BluetoothDeviceUtils.refreshDevices(ctx);
                    // This view only carries the device name and is used by postNotification
                    // before P; updateNotification builds its own complete view.
                    RemoteViews remoteViews = new RemoteViews(
                            BluetoothMusic.this.getPackageName(), R.layout.notif_device);
                    remoteViews.setTextViewText(R.id.dev_name, InfoWidget.devices[BluetoothMusic.currentIndex].name);
                    BluetoothMusic.this.updateNotification(ctx, "Title", BluetoothMusic.currentIndex);
                    // On P and later, only the notification rebuilt by updateNotification is
                    // posted. Earlier releases then re-post with this name-only view and a content
                    // intent made from the button intent.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        BluetoothMusic.this.postNotification(intent, ctx, remoteViews);
                    }
                } else if (action.equals("android.appwidget.action.ACTION_NOTIF_RAIT")) {
                    if (InfoWidget.devices == null)
                        BluetoothDeviceUtils.refreshDevices(ctx);
                    App.deviceCount = InfoWidget.devices.length;
                    if (InfoWidget.devices.length != 0
                            && InfoWidget.devices[BluetoothMusic.currentIndex].name == null)
                        BluetoothDeviceUtils.refreshDevices(ctx);
                    // Steps forward with wraparound: with 3 devices, index 2 becomes 0.
                    if (BluetoothMusic.currentIndex < App.deviceCount - 1)
                        ++BluetoothMusic.currentIndex;
                    else
                        BluetoothMusic.currentIndex = 0;
                    RemoteViews remoteViews = new RemoteViews(
                            BluetoothMusic.this.getPackageName(), R.layout.notif_device);
                    remoteViews.setTextViewText(R.id.dev_name, InfoWidget.devices[BluetoothMusic.currentIndex].name);
                    BluetoothMusic.this.updateNotification(ctx, "Title", BluetoothMusic.currentIndex);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        BluetoothMusic.this.postNotification(intent, ctx, remoteViews);
                    }
                } else if (action.equals("android.appwidget.action.ACTION_NOTIF_OK")) {
                    // The chosen index is saved under "widget_posic" before switching, so it
                    // persists even if the switch below fails.
                    SharedPreferences.Editor editor = PreferenceHelper
                            .getPreferences(ctx).edit();
                    editor.putInt("widget_posic", BluetoothMusic.currentIndex);
                    editor.apply();
                    try {
                        HeadsetConnector headsetConnector = new HeadsetConnector(ctx);
                        // The connector is called with state 1 for the current InfoWidget.position
                        // and later with state 0 for the chosen position. Its device field is read
                        // in between to learn which address was active.
                        headsetConnector.setProfileState(2, 1, InfoWidget.position);
                        BluetoothDevice activeDevice = headsetConnector.device;
                        // The " " default matches no stored address, so findDeviceIndex returns -1
                        // and no entry is cleared.
                        String activeAddress = " ";
                        if (activeDevice != null)
                            activeAddress = activeDevice.getAddress();
                        int position = BluetoothMusic.this.findDeviceIndex(ctx, activeAddress);
                        if (position >= 0)
                            InfoWidget.devices[position].active = false;
                        String chosenAddress = InfoWidget.devices[BluetoothMusic.currentIndex].address;
                        // If the chosen address isn't found, position is -1. The array write below
                        // then throws, and the catch resets InfoWidget.position to 0.
                        position = BluetoothMusic.this.findDeviceIndex(ctx, chosenAddress);
                        InfoWidget.position = position;
                        headsetConnector.setProfileState(2, 0, position);
                        InfoWidget.devices[position].active = true;
                        InfoWidget.updateWidget(ctx, position, true,
                                "Adapter_onClick198");
                        InfoWidget.removePopupView(ctx);
                        InfoWidgetBat.updateWidgets(ctx);
                        InfoWidgetBatsmall.updateWidgets(ctx);
                    } catch (Exception e) {
                        // Any failure while switching falls back to the first device.
                        InfoWidget.position = 0;
                    }
                }
            } catch (Exception e) {
            }
        }
    };
    /**
     * Registered on the application context by registerDeviceReceiver. It is synchronized, so two
     * battery events cannot interleave their writes to the shared device entries.
     */
    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context ctx, Intent intent) {
            // Before Nougat, every battery event is ignored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                return;
            String action = intent.getAction();
            if (action != null) {
                // For a null device, findOrAddDevice returns -1, so no entry is written and the
                // later indexing throws into the catch blocks.
                BluetoothDevice mDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                int position = BluetoothMusic.this.findOrAddDevice(ctx, mDevice);
                // Starts at 1 and is only replaced when a device extra is present.
                int batteryLevel = 1;
                if (mDevice != null) {
                    try {
                        // -1 when the intent has no BATTERY_LEVEL extra, as with vendor headset
                        // events.
                        batteryLevel = intent.getIntExtra("android.bluetooth.device.extra.BATTERY_LEVEL", -1);
                        // If findOrAddDevice returned -1, this index throws and the catch drops
                        // the event, as the level belongs to no listed device.
                        if (InfoWidget.devices.length != 0
                                && InfoWidget.devices[position] != null)
                            InfoWidget.devices[position].batteryLevel = batteryLevel;
                    } catch (Exception e) {
                        return;
                    }

                }
                // Vendor events carry the level in their argument array, which parseBatteryLevel
                // converts to a percentage.
                if (action.equals("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT")) {
                    boolean noLevelExtra;
                    try {
                        noLevelExtra = (batteryLevel == -1);
                        if (noLevelExtra) {
                            batteryLevel = BluetoothMusic.this.parseBatteryLevel(intent);
                        }
                        if (InfoWidget.devices.length != 0
                                && InfoWidget.devices[position] != null)
                            InfoWidget.devices[position].batteryLevel = batteryLevel;
                    } catch (Exception e) {
                    }
                }
                // Only levels from 1 to 100 go on; 0, -1 and larger values stop here.
                if ((batteryLevel > 0) & (batteryLevel <= 100)) {
                    try {
                        if (InfoWidget.devices.length == 0)
                            return;
                        if (InfoWidget.devices[position] != null)
                            InfoWidget.devices[position].batteryLevel = batteryLevel;
                        // timeCheck is stamped as local time in HH:mm:ss, for example "14:05:09".
                        final Calendar c = Calendar.getInstance();
                        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                        String formattedDate = df.format(c.getTime());
                        InfoWidget.devices[position].timeCheck = formattedDate;
                        // The main widget is redrawn for InfoWidget.position, the selected device,
                        // which may differ from the device that reported.
                        InfoWidget.updateWidget(ctx, InfoWidget.position, false, "batteryReceiver");
                        InfoWidgetBat.updateWidgets(ctx);
                        InfoWidgetBatsmall.updateWidgets(ctx);
                        boolean speakEnabled;
                        // First of three broadcasts. This one, with btMessage 7576 and the device
                        // index, is the one messageReceiver in this service draws. The second
                        // repeats the same extras under another action, and the third sends the
                        // string "Custom_bat".
                        Intent notificationIntent = new Intent(
                                "mag.com.batt.message");
                        try {
                            notificationIntent
                                    .putExtra("btMessage", 7576);
                            notificationIntent.putExtra("level", batteryLevel);
                            notificationIntent.putExtra("posic_dev", position);
                            BluetoothMusic.this.sendBroadcast(notificationIntent);
                        } catch (Exception e) {
                        }
                        notificationIntent = new Intent(
                                "mag.com.battery.level");
                        try {
                            notificationIntent
                                    .putExtra("btMessage", 7576);
                            notificationIntent.putExtra("level", batteryLevel);
                            notificationIntent.putExtra("posic_dev", position);
                            BluetoothMusic.this.sendBroadcast(notificationIntent);
                        } catch (Exception e) {
                        }
                        notificationIntent = new Intent(
                                "mag.com.net.connect");
                        try {
                            notificationIntent
                                    .putExtra("btMessage", "Custom_bat");
                            BluetoothMusic.this.sendBroadcast(notificationIntent);
                        } catch (Exception e) {
                        }
                        SpeechTask.speaking = true;
                        SharedPreferences sharedPref = PreferenceHelper
                                .getPreferences(ctx);
                        // Speaking is off unless "switchspeak" is set; the "speakLevel" default of
                        // 100 lets any valid level through.
                        speakEnabled = sharedPref.getBoolean("switchspeak", false);
                        int speakLevel = sharedPref.getInt("speakLevel", 100);
                        // a pending one-time request announces any level
                        if (BluetoothReceiver.forceSpeak) {
                            BluetoothReceiver.forceSpeak = false;
                            speakLevel = 100;
                        }
                        // Example: with speakLevel 30 and the switch on, a level of 25 passes. It
                        // is then announced only if canSpeak allows it in state 1.
                        if ((batteryLevel <= speakLevel) & speakEnabled) {
                            if (BluetoothMusic.canSpeak(
                                    BluetoothMusic.this.getApplicationContext(), 1)) {
                                // Records the current time as timeTreakRepit, which starts the
                                // quiet period that canSpeak measures on the next event.
                                BluetoothMusic.saveTreakState(
                                        BluetoothMusic.this.getApplicationContext(),
                                        -1);
                                SpeechTask speechTask = new SpeechTask();
                                speechTask.setup(
                                        BluetoothMusic.this.getApplicationContext(),
                                        batteryLevel);
                                speechTask.execute();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    };
    // Answers TimerServiceWorker's PING, so the watchdog knows the service is alive
    BroadcastReceiver pingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("mag.com.bluetoothwidget.free.PONG").putExtra("pong.message", 1));
        }
    };
    /**
     * Redraws the notification for the index in the "posic" extra, or 0 if the extra is absent.
     */
    BroadcastReceiver notifClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("BTNotificationReceiver")) {
                int posic_dev = intent.getIntExtra("posic", 0);
                updateNotification(context, "1", posic_dev);
            }
        }
    };
    /**
     * Receives this service's own "mag.com.batt.message" broadcast sent by batteryReceiver.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            try {
                int btMessage = intent.getIntExtra("btMessage", 0);
                int posic_dev = intent.getIntExtra("posic_dev", 0);
                if (InfoWidget.devices != null
                        && InfoWidget.devices.length != 0) {
                    RemoteViews remoteViews = new RemoteViews(
                            BluetoothMusic.this.getPackageName(), R.layout.notif_device);
                    boolean showBattery;
                    // Only messages with btMessage 7576, as batteryReceiver sends, are drawn;
                    // others are ignored.
                    if (btMessage == 7576) {
                        remoteViews.setTextViewText(R.id.dev_name,
                                InfoWidget.devices[posic_dev].name);
                        remoteViews.setImageViewResource(R.id.dev_icon,
                                InfoWidget.devices[posic_dev].iconRes);
                        // The battery row is shown only for levels from 1 to 100.
                        showBattery = ((InfoWidget.devices[posic_dev].batteryLevel > 0) & (InfoWidget.devices[posic_dev].batteryLevel <= 100));
                        if (showBattery) {
                            remoteViews.setViewVisibility(R.id.battery_row, View.VISIBLE);
                            remoteViews.setImageViewResource(R.id.battery_icon,
                                    BluetoothMusic.getBatteryIconRes(InfoWidget.devices[posic_dev].batteryLevel));
                            remoteViews.setTextViewText(R.id.battery_num,
                                    String.valueOf(InfoWidget.devices[posic_dev].batteryLevel));
                        } else
                            remoteViews.setViewVisibility(R.id.battery_row, View.GONE);
                        if (InfoWidget.devices[posic_dev].connected) {
                            remoteViews.setViewVisibility(R.id.connected_mark, View.VISIBLE);
                        } else {
                            remoteViews.setViewVisibility(R.id.connected_mark, View.GONE);
                            // A disconnected device is also marked inactive in the shared array,
                            // which clears its selected mark in later redraws too.
                            InfoWidget.devices[posic_dev].active = false;
                        }
                        if (InfoWidget.devices[posic_dev].active) {
                            remoteViews.setViewVisibility(R.id.selected_mark, View.VISIBLE);
                        } else {
                            remoteViews.setViewVisibility(R.id.selected_mark, View.GONE);
                        }
                        // refreshNotification rebuilds the notification for InfoWidget.position,
                        // not posic_dev; the view built here is only posted before P.
                        refreshNotification("");
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            BluetoothMusic.this.postNotification(intent, ctx, remoteViews);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    // Checks whether enough time has passed since the last announcement
    public static boolean canSpeak(Context context, int state) {
        // Compares the time since the last announcement with the gap chosen by "treak_time".
        // Values 0 to 4 need more than 5 s, 10 s, 60 s, 3 min and 10 min. For state 1, values 0
        // and 1 are replaced by 5, which needs more than 20 s. Example: treak_time 1, state 1,
        // last announcement 15000 ms ago gives case 5, where 15000 is not above 20000, so the
        // result is false. A value with no case also returns false.
        SharedPreferences sharedPref = PreferenceHelper
                .getPreferences(context);
        // Written by saveTreakState(-1). If nothing was stored, it is 0, so the delta is the whole
        // epoch time and any case passes.
        long timeTreakRepit = sharedPref.getLong("timeTreakRepit", 0);
        boolean allowed = false;
        int treakTime = sharedPref.getInt("treak_time", 0);
        boolean announcement = ((state == 1) & (treakTime < 2));
        if (announcement)
            treakTime = 5;
        Date now = new Date();
        long delta = now.getTime() - timeTreakRepit;
        switch (treakTime) {
            case 0:
                if (delta > 5000) {
                    allowed = true;
                } else {
                    allowed = false;
                }
                break;
            case 1:
                if (delta > 10000) {
                    allowed = true;
                } else {
                    allowed = false;
                }
                break;
            case 2:
                if (delta > 60000) {
                    allowed = true;
                } else {
                    allowed = false;
                }
                break;
            case 3:
                if (delta > 180000) {
                    allowed = true;
                } else {
                    allowed = false;
                }
                break;
            case 4:
                if (delta > 600000) {
                    allowed = true;
                } else {
                    allowed = false;
                }
                break;
            case 5:
                if (delta > 20000) {
                    allowed = true;
                } else {
                    allowed = false;
                }
                break;
        }
        return allowed;
    }

    /**
     * Scans the array in order. At the first null slot it stores a new DeviceInfo for this device
     * and returns that slot. Otherwise it returns the first entry whose address matches. It
     * returns -1 for an empty array, no match, or any runtime exception, such as a null device.
     */
    private int findOrAddDevice(Context ctx, BluetoothDevice device) {
        try {
            // loadState is expected to fill InfoWidget.devices; if it stays null, the length read
            // throws and -1 is returned.
            if (InfoWidget.devices == null)
                BluetoothDeviceUtils.loadState(ctx);
            int len = InfoWidget.devices.length;
            if (InfoWidget.devices.length == 0)
                return -1;
            for (int i = 0; i < len; i++) {
                if (InfoWidget.devices[i] == null) {
                    InfoWidget.devices[i] = new DeviceInfo();
                    InfoWidget.devices[i].address = device.getAddress();
                    InfoWidget.devices[i].name = device.getName();
                    return i;
                }
                if (InfoWidget.devices[i].address != null) {
                    if (InfoWidget.devices[i].address.equals(device.getAddress()))
                        return i;
                }
            }
        } catch (RuntimeException e) {
        }
        return -1;
    }

    /**
     * Finds the first entry whose address equals MAC, skipping null slots and never adding one. It
     * returns -1 when the list is empty, nothing matches (including a null MAC), or an exception
     * occurs.
     */
    private int findDeviceIndex(Context ctx, String MAC) {
        try {
            if (InfoWidget.devices == null)
                BluetoothDeviceUtils.loadState(ctx);
            int len = InfoWidget.devices.length;
            if (len == 0)
                return -1;
            for (int i = 0; i < len; i++) {
                if (InfoWidget.devices[i] != null
                        && InfoWidget.devices[i].address != null) {
                    if (InfoWidget.devices[i].address.equals(MAC))
                        return i;
                }
            }
        } catch (RuntimeException e) {
        }
        return -1;
    }

    private static void loadSpeakOnTrek(Context ctx) {
        // If reading the preference fails, speakOnTrek keeps its previous value.
        try {
            SharedPreferences pref = PreferenceHelper
                    .getPreferences(ctx);
            speakOnTrek = pref.getBoolean("speakTrek", false);
        } catch (Exception localException) {
        }
    }

    /**
     * Rounds the level to the nearest ten and uses it as the index into batteryIconsDefault.
     * Examples: 47 becomes 4.7, rounded to 5, giving batt_d_50; 95 becomes 9.5, rounded half up to
     * 10, giving batt_d_100; 4 becomes 0.4, rounded to 0, giving the low icon.
     */
    public static int getBatteryIconRes(int level) {
        int batteryIconResId = batteryIconsDefault[0];
        if (level <= 0) {
            batteryIconResId = batteryIconsDefault[0];
        } else if (level > 100) {
            batteryIconResId = batteryIconsDefault[11];
        } else {
            level = Math.round((float)level / 10);
            batteryIconResId = batteryIconsDefault[level];
        }
        // Only a negative input reaches this, since that branch leaves level unchanged. So -1
        // shows batt_unknown, while 0 keeps the low icon.
        if (level < 0)
            batteryIconResId = R.drawable.batt_unknown;
        return batteryIconResId;
    }

    /**
     * Same rounding as getBatteryIconRes, but the array comes from the "batt_icon" preference: 0
     * is the default style, 1 is style 1, and 2 (the default) is style 2.
     */
    public static int getBatteryIconFor(Context context, int level, boolean connected) {
        int [] icon = null;
        try {
            SharedPreferences preferences = PreferenceHelper
                    .getPreferences(context);
            int personalizeIcon = preferences.getInt("batt_icon", 2);
            switch (personalizeIcon) {
                case 0:
                    icon = batteryIconsDefault;
                    break;
                case 1:
                    icon = batteryIconsStyle1;
                    break;
                case 2:
                    icon = batteryIconsStyle2;
                    break;
                // Any other preference value leaves icon null, so the indexing below throws and
                // the method returns 0.
                default:
            }
            int batteryIconResId = batteryIconsDefault[0];
            if (level <= 0) {
                batteryIconResId = icon[0];
            } else if (level > 100) {
                batteryIconResId = icon[11];
            } else {
                level = Math.round((float) level / 10);
                batteryIconResId = icon[level];
            }
            // A negative level gets ic_notif_small instead.
            if (level < 0)
                batteryIconResId = R.drawable.ic_notif_small;
            return batteryIconResId;
        } catch (Exception localException) {
            return 0;
        }
    }

    private void registerDeviceReceiver() {
        // The vendor headset event is delivered only when its categories are among the company-id
        // categories listed here, since every category on an intent must be in the filter.
        IntentFilter iF = new IntentFilter();
        iF.addAction("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED");
        iF.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");
        iF.addCategory("android.bluetooth.headset.intent.category.companyid.76");
        iF.addCategory("android.bluetooth.headset.intent.category.companyid.117");
        iF.addCategory("android.bluetooth.headset.intent.category.companyid.85");
        iF.addCategory("android.bluetooth.headset.intent.category.companyid.224");
        iF.addCategory("android.bluetooth.headset.intent.category.companyid.911");
        // Unregistering first keeps repeated calls from registering the receiver twice; the error
        // from removing an unregistered receiver is ignored.
        try {
            getApplicationContext().unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getApplicationContext().registerReceiver(batteryReceiver, iF, Context.RECEIVER_VISIBLE_TO_INSTANT_APPS);
            } else {
                getApplicationContext().registerReceiver(batteryReceiver, iF);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A state of -1 stores the current time under "timeTreakRepit", which canSpeak reads. Any
     * other state is stored as "countTreak".
     */
    public static void saveTreakState(Context context, int state) {
        Date now = new Date();
        SharedPreferences.Editor editor = PreferenceHelper
                .getPreferences(context).edit();
        if (state == -1) {
            editor.putLong("timeTreakRepit", now.getTime());
        } else {
            editor.putInt("countTreak", state);
        }
        editor.apply();
    }

    // Reads the battery level from vendor-specific headset event extras
    public int parseBatteryLevel(Intent intent) {
        // The buffer records each key and its value as text in twelve-slot arrays. A thirteenth
        // key indexes past the end, and the catch then makes the method return -1.
        ExtrasBuffer tracer = new ExtrasBuffer();
        int battLev = -1;
        BaseBundle extras = intent.getExtras();
        if (extras != null) {
            try {
                int index = 0;
                Set<String> keys = extras.keySet();
                Iterator<String> iter = keys.iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    tracer.keys[index] = key;
                    if (key.contentEquals("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS")) {
                        Object[] ext = (Object[]) extras.get("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS");
                        if (ext.length > 2) {
                            // The third argument is scaled by (n + 1) * 10. For example, 4 gives
                            // 50.
                            int nlevel = Integer.parseInt(ext[2].toString());
                            nlevel = (nlevel + 1) * 10;
                            battLev = nlevel;
                        }
                    }
                    // A key that contains BATTERY_LEVEL after its first character gives its value
                    // times 20, for example 3 gives 60. It only fills a level still at -1, so the
                    // argument array always wins when both are present.
                    if (key.indexOf("BATTERY_LEVEL") > 0 && battLev == -1)
                        battLev = Integer.parseInt(extras.get(key).toString())*20;
                    if (key.indexOf("VENDOR_SPECIFIC_HEADSET_EVENT_CMD_TYPE") <= 0)
                        key.indexOf("VENDOR_SPECIFIC_HEADSET_EVENT_CMD");
                    tracer.values[index] = extras.get(key).toString();
                    index++;
                }
                tracer.count = index;
                return battLev;
            } catch (Exception e) {
            }

        }
        return -1;
    }

    /**
     * Cancels the notification under the shared id, then rebuilds it for InfoWidget.position. The
     * text is only shown by the fallback builders.
     */
    public void refreshNotification(String batteryLevel) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(456194);
        Intent notificationIntent1 = new Intent(this,
                MainActivity.class);
        notificationIntent1.setAction("android.intent.action.MAIN");
        notificationIntent1.addCategory("android.intent.category.LAUNCHER");
        updateNotification(this, batteryLevel,
                InfoWidget.position);
    }

    /**
     * Builds the custom view for posic_dev, adds the three arrow and OK buttons, stores a new
     * builder in notificationBuilder and posts it under the shared id. The small icon comes from
     * the battery level of InfoWidget.position, not posic_dev. Any exception after the array
     * checks leaves the earlier notification in place.
     */
    public void updateNotification(Context context, String battery, int posic_dev) {
        int iconResource = 0;
        loadSpeakOnTrek(context);
        String name = getString(R.string.notif_title);
        if (InfoWidget.devices == null)
            BluetoothDeviceUtils.refreshDevices(this);
        if (InfoWidget.devices.length == 0)
            BluetoothDeviceUtils.refreshDevices(this);
        if (InfoWidget.devices.length != 0) {
            try {
                // A null slot triggers a state reload before its fields are read.
                if (InfoWidget.devices[posic_dev] == null)
                    BluetoothDeviceUtils.loadState(this);
                RemoteViews views = new RemoteViews(getPackageName(),
                        R.layout.notif_device);
                boolean showBattery;
                views.setTextViewText(R.id.dev_name,
                        InfoWidget.devices[posic_dev].name);
                views.setImageViewResource(R.id.dev_icon,
                        InfoWidget.devices[posic_dev].iconRes);
                // The row is hidden only for -1 or above 100, so 0 or other negative levels still
                // show, with the low or unknown icon from getBatteryIconRes.
                showBattery = ((InfoWidget.devices[posic_dev].batteryLevel != -1) & (InfoWidget.devices[posic_dev].batteryLevel <= 100));
                if (showBattery) {
                    views.setViewVisibility(R.id.battery_row, View.VISIBLE);
                    views.setImageViewResource(R.id.battery_icon,
                            getBatteryIconRes(InfoWidget.devices[posic_dev].batteryLevel));
                    views.setTextViewText(R.id.battery_num,
                            String.valueOf(InfoWidget.devices[posic_dev].batteryLevel));
                } else
                    views.setViewVisibility(R.id.battery_row, View.GONE);
                if (InfoWidget.devices[posic_dev].connected) {
                    views.setViewVisibility(R.id.connected_mark, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.connected_mark, View.GONE);
                    InfoWidget.devices[posic_dev].active = false;
                }
                if (InfoWidget.devices[posic_dev].active) {
                    views.setViewVisibility(R.id.selected_mark, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.selected_mark, View.GONE);
                }
                // Each button gets an implicit broadcast with request code 0; their distinct
                // actions keep the three PendingIntents separate. On S and later FLAG_IMMUTABLE is
                // required. Before S they are also one-shot, so a tap uses one up, and the left
                // and right handlers rebuild the notification with new ones.
                Intent rightIntent = new Intent();
                rightIntent.setAction("android.appwidget.action.ACTION_NOTIF_RAIT");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent pi = PendingIntent.getBroadcast(context, 0, rightIntent, PendingIntent.FLAG_IMMUTABLE);
                    views.setOnClickPendingIntent(R.id.btn_right, pi);
                } else {
                    PendingIntent pi = PendingIntent.getBroadcast(context, 0, rightIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    views.setOnClickPendingIntent(R.id.btn_right, pi);
                }
                Intent leftIntent = new Intent();
                leftIntent.setAction("android.appwidget.action.ACTION_NOTIF_LEFT");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent pi = PendingIntent.getBroadcast(context, 0, leftIntent, PendingIntent.FLAG_IMMUTABLE);
                    views.setOnClickPendingIntent(R.id.btn_left, pi);
                } else {
                    PendingIntent pi = PendingIntent.getBroadcast(context, 0, leftIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    views.setOnClickPendingIntent(R.id.btn_left, pi);
                }
                Intent okIntent = new Intent();
                okIntent.setAction("android.appwidget.action.ACTION_NOTIF_OK");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent pi = PendingIntent.getBroadcast(context, 0, okIntent, PendingIntent.FLAG_IMMUTABLE);
                    views.setOnClickPendingIntent(R.id.btn_ok, pi);
                } else {
                    PendingIntent pi = PendingIntent.getBroadcast(context, 0, okIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    views.setOnClickPendingIntent(R.id.btn_ok, pi);
                }
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // Indexes the array with InfoWidget.position; an out-of-range position throws into
                // the outer catch, and nothing is posted.
                iconResource = BluetoothMusic.getBatteryIconFor(
                        context, InfoWidget.devices[InfoWidget.position].batteryLevel, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On O and later, the channel is deleted and created again with low importance
                    // on every update. ChannelInitializer.init and NotificationSupport.init are
                    // called before their factories are used.
                    String channelId = "battery.channel.music";
                    try {
                        notificationManager.deleteNotificationChannel(
                                channelId);
                    } catch (Exception localException1) {
                    }
                    ChannelInitializer.init();
                    notificationManager.createNotificationChannel(ChannelFactory.createChannel(channelId, "Bluetooth_Music", NotificationManager.IMPORTANCE_LOW));
                    try {
                        NotificationSupport.init();
                        notificationBuilder = NotificationFactory.createBuilder(context, channelId).setOngoing(true).setAutoCancel(false).
                                setSmallIcon(iconResource).setContentTitle(name).setContentText("Select Bluetooth Audio device");
                    } catch (Exception localException4) {
                        NotificationSupport.init();
                        notificationBuilder = NotificationFactory.createBuilder(context, channelId).setOngoing(true)
                                .setSmallIcon(R.drawable.ic_notif_small).setContentTitle(name).setContentText(battery);
                    }
                } else {
                    try {
                        notificationBuilder = new Notification.Builder(context).setOngoing(true).setSmallIcon(iconResource).setContentTitle(name);
                    } catch (Exception localException5) {
                        notificationBuilder = new Notification.Builder(context).setOngoing(true).setSmallIcon(R.drawable.ic_notif_small).setContentTitle(name).setContentText(battery);
                    }
                }
                // On O and later, the same view serves as both the collapsed and the expanded
                // layout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    notificationBuilder.setCustomBigContentView(views);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    notificationBuilder.setCustomContentView(views);
                else
                    notificationBuilder.setContent(views);
                // The same id is used by startForeground, every cancel call and postNotification,
                // so each post replaces the one notification.
                notificationManager.notify(456194, notificationBuilder.build());
            } catch (Exception localException7) {
            }
        }
    }

    /**
     * Reuses the builder from the last updateNotification, gives it a new content view and a
     * content intent built from the given intent through TaskStackBuilder, then re-posts it.
     * Synchronized because both notifActionReceiver and messageReceiver call it.
     */
    public synchronized void postNotification(Intent notifyIntent,
                                              Context context, RemoteViews views) {
        PendingIntent resultPendingIntent;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(notifyIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);
        } else {
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
        }
        notificationBuilder.setContentIntent(resultPendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationBuilder.setCustomContentView(views);
        else
            notificationBuilder.setContent(views);
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.notify(456194,
                notificationBuilder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Gives the thread handling service callbacks urgent-audio priority; onStartCommand sets
        // it again.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        currentIndex = InfoWidget.position;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // refreshNotification has to run first to create notificationBuilder. If it
                // failed, build() throws, the catch swallows it, and the service is not made
                // foreground.
                refreshNotification("");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Q and later, the foreground service is declared with the connected-device
                    // type.
                    startForeground(456194, notificationBuilder.build(),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                } else {
                    startForeground(456194, notificationBuilder.build());
                }
            } else {
                refreshNotification("");
            }
        } catch (Exception localException) {
        }
        ready = true;
        loadSpeakOnTrek(getApplicationContext());
        registerDeviceReceiver();
        // PING arrives by local broadcast, and pingReceiver answers with a local PONG.
        LocalBroadcastManager.getInstance(this).registerReceiver(pingReceiver, new IntentFilter("mag.com.bluetoothwidget.free.PING"));
        // onDestroy cancels this work through cancelBatteryWork.
        new BatteryAlarmScheduler(this).startBatteryMonitoring();
        try {
            // Each receiver is unregistered before it is registered, so only one registration
            // exists.
            unregisterReceiver(messageReceiver);
        } catch (Exception e) {
        }
        IntentFilter batFilter = new IntentFilter("mag.com.batt.message");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Tiramisu and later, the receivers are not exported. The broadcasts from
            // batteryReceiver and the notification's button PendingIntents come from this app, so
            // they are still delivered.
            registerReceiver(messageReceiver, batFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, batFilter);
        }
        IntentFilter nfFilter;
        try {
            if (notifClickReceiver != null)
                unregisterReceiver(notifClickReceiver);
        } catch (Exception e2) {
        }
        nfFilter = new IntentFilter("BTNotificationReceiver");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(notifClickReceiver, nfFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(notifClickReceiver, nfFilter);
        }
        try {
            if (notifActionReceiver != null)
                unregisterReceiver(notifActionReceiver);
        } catch (Exception e1) {
        }
        nfFilter = new IntentFilter();
        nfFilter.addAction("android.appwidget.action.ACTION_NOTIF_LEFT");
        nfFilter.addAction("android.appwidget.action.ACTION_NOTIF_RAIT");
        nfFilter.addAction("android.appwidget.action.ACTION_NOTIF_OK");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(notifActionReceiver, nfFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(notifActionReceiver, nfFilter);
        }
    }

    /**
     * Undoes onCreate: cancels the battery work, unregisters every receiver with each failure
     * ignored, removes the notification, and clears running. Before O it calls stopSelf instead of
     * stopForeground.
     */
    @Override
    public void onDestroy() {
        try {
            BatteryAlarmScheduler.cancelBatteryWork(this);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(pingReceiver);
            try {
                if (notifClickReceiver != null)
                    unregisterReceiver(notifClickReceiver);
            } catch (Exception e2) {
            }
            try {
                if (notifActionReceiver != null)
                    unregisterReceiver(notifActionReceiver);
            } catch (Exception e1) {
            }
            loadSpeakOnTrek(getApplicationContext());
            try {
                unregisterReceiver(messageReceiver);
            } catch (Exception localException1) {
            }
            try {
                getApplicationContext().unregisterReceiver(batteryReceiver);
            } catch (Exception localException3) {
            }
            try {
                NotificationManager nm;
                nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(456194);
                // Resets the audio mode to normal.
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.setMode(AudioManager.MODE_NORMAL);
            } catch (Exception localException2) {
            }
            BluetoothMusic.running = false;
            super.onDestroy();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            } else {
                stopSelf();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStart(Intent intent, int flag) {
        super.onStart(intent, flag);
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. Every start
     * enqueues a fresh watchdog request.
     */
    @Override
    public int onStartCommand(Intent intent, int flag, int id) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        running = true;
        // The watchdog's id goes in "timuuid", where MainActivity cancels it when power goes off
        // The one stored there is cancelled first, so only one watchdog chain runs.
        try {
            // A stored value that is not a UUID, as on the first start, makes fromString throw
            // IllegalArgumentException, which is ignored.
            WorkManager.getInstance(this).cancelWorkById(UUID.fromString(PreferenceHelper.getPreferences(this).getString("timuuid", "")));
        } catch (IllegalArgumentException ignored) {
        }
        WorkRequest watchdog = new OneTimeWorkRequest.Builder(TimerServiceWorker.class).build();
        // The id is saved before enqueueing, so the next start or MainActivity can cancel this
        // request.
        PreferenceHelper.getPreferences(this).edit().putString("timuuid", watchdog.getId().toString()).apply();
        WorkManager.getInstance(this).enqueue(watchdog);
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public ComponentName startForegroundService(Intent service){
        return super.startForegroundService(service);
    }

    /**
     * Scratch store of up to twelve extras keys and values filled by parseBatteryLevel; count
     * holds how many were read.
     */
    public static class ExtrasBuffer {
        ExtrasBuffer() {
        }

        String[] keys = new String[12];
        String[] values = new String[12];
        int count = 0;
    }
}
