/*
 * Draws the large battery widget for the device picked by InfoWidget.position in
 * InfoWidget.devices, and refreshes it from "mag.com.battery.level" broadcasts. A tap on the
 * battery area sends ACTION_WIDGET_BATTERY back to this provider. The provider then registers
 * batteryReceiver on the application context, stops BatteryBTService and starts it again 500 ms
 * later for the selected device's address. In batteryReceiver, a level message redraws this widget
 * and also refreshes InfoWidget and InfoWidgetBatsmall, while a progress message shows a progress
 * wheel in place of the gauge. The static updateWidgets is the shared redraw; it reads the
 * selected device, the "mywtheme" preference and the static fields below.
 */
package mag.com.bluetoothwidget.free;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Timer;
import java.util.TimerTask;

import preferences.PreferenceHelper;
import mag.com.bluetoothwidget.free.batt.service.BatteryBTService;

/**
 * Android creates a new instance for each broadcast, so state that must last between calls sits in
 * static fields.
 */
public class InfoWidgetBat extends AppWidgetProvider {

    //Receiver actions
    private static final String ACTION_WIDGET_BATTERY = "mag.com.bluetoothwidget.free.InfoWidget.ACTION_WIDGET_BATTERY";
    /**
     * Cleared when the battery area is tapped and set again when a level arrives; a level that
     * arrives while it is false raises reconnectPending.
     */
    public static boolean batteryServiceActive = true;
    protected static int batteryLevel;
    /**
     * Only updateWidgets resets this back to false.
     */
    public static boolean reconnectPending = false;
    /**
     * The tap handler sets this to 120, but only zero versus nonzero matters: the next
     * updateWidgets hides the battery layout once and resets it to 0.
     */
    protected static int suppressRefresh = 0;
    /**
     * Cleared by updateWidgets whenever a device list exists.
     */
    public static boolean pendingUpdate = false;

    // Battery Receiver
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        // Battery receiver
        @Override
        public void onReceive(Context context, Intent intent) {

            // Guard needed because the next lines index devices[position], which would throw on a
            // null or empty array.
            if (InfoWidget.devices==null || InfoWidget.devices.length==0) return;
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_bat);
            views.setTextViewText(R.id.nameBTDevices, InfoWidget.devices[InfoWidget.position].name);
            int btMessage = intent.getIntExtra("btMessage", 0);
            // 7576 carries the battery level, 7577 the read progress
            if (btMessage == 0x1D98){

                // The level stored on the selected device takes precedence; the intent's "level"
                // extra is read only when that entry is null.
                if (InfoWidget.devices[InfoWidget.position] != null) batteryLevel = InfoWidget.devices[InfoWidget.position].batteryLevel;
                else batteryLevel = intent.getIntExtra("level", 0);
                try{

                    // A level of 110 or -1 shows "??" with an empty bar; any other value, e.g. 73,
                    // shows "73%" and fills the bar to 73 of 100.
                    if (batteryLevel != 110 & batteryLevel != -1) {
                        //Show battery widget
                        views.setViewVisibility(R.id.batteryLayout, View.VISIBLE);
                        views.setViewVisibility(R.id.progresswheel1, View.GONE);
                        views.setTextViewText(R.id.textView1, batteryLevel + "%");
                        views.setProgressBar(R.id.progressBar2, 100, batteryLevel, false);
                    }else {
                        views.setViewVisibility(R.id.batteryLayout, View.VISIBLE);
                        views.setViewVisibility(R.id.progresswheel1, View.GONE);
                        views.setTextViewText(R.id.textView1, "??");
                        views.setProgressBar(R.id.progressBar2, 100, 0, false);
                    }
                }catch(Exception ignore){}
                // Clears the "startwidget" flag that the tap handler set to true.
                saveStartWidget(context, false);
                if (!batteryServiceActive) reconnectPending = true;
                batteryServiceActive = true;
                // Redraws this widget from the device's stored level, then refreshes the main
                // widget and the small battery widget so they show the same reading.
                updateWidgets(context);
                InfoWidget.updateWidget(context, InfoWidget.position,true,"Adapter_onClick198");
                InfoWidgetBatsmall.updateWidgets(context);
            }
            // Progress value -1 or 110 counts as a failed read, and -2 only forces the battery
            // layout visible. Any other value, e.g. 40, hides the gauge and fills the wheel to 40
            // of 100.
            if (btMessage == 0x1D99) {
                progress = intent.getIntExtra("progress", 0);
                try{
                    if (progress == -1 | progress == 110) {
                        views.setViewVisibility(R.id.batteryLayout, View.VISIBLE);
                        views.setViewVisibility(R.id.progresswheel1, View.GONE);
                        views.setTextViewText(R.id.textView1, "??");
                        views.setProgressBar(R.id.progressBar2, 100, 0, false);
                        if (!batteryServiceActive) reconnectPending = true;
                        // Storing -1 makes later redraws through updateWidgets show "??" as well.
                        saveLevel(context, -1);
                        saveStartWidget(context, false);
                        updateWidgets(context);
                    } else if (progress == -2) views.setViewVisibility(R.id.batteryLayout, View.VISIBLE);
                    else {
                        views.setViewVisibility(R.id.batteryLayout, View.GONE);
                        views.setViewVisibility(R.id.progresswheel1, View.VISIBLE);
                        views.setProgressBar(R.id.progresswheel1, 100, progress, false);
                    }
                }catch(Exception ignore){}
                // Pushing by ComponentName applies the same views to every instance of this
                // provider.
                ComponentName widget = new ComponentName(context, InfoWidgetBat.class);
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                manager.updateAppWidget(widget, views);
            }
        }
    };
    /**
     * The battery receiver registered now. Each broadcast reaches a fresh provider object, so it is
     * kept here to be unregistered.
     */
    private static BroadcastReceiver registeredReceiver;
    protected int progress;

    /**
     * Builds one RemoteViews with theme colours, device name, status and gauge, and applies it to
     * each widget id. It then attaches the tap intent and pushes the views again.
     */
    public static void updateWidgets(Context context) {
        try{
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_bat);
            SharedPreferences preferences = PreferenceHelper.getPreferences(context);
            int widgetTheme = preferences.getInt("mywtheme",0);
            // Theme 1 uses light text on wd_dro; any other value uses dark text on widget_small.
            if(widgetTheme==1){
                views.setInt(R.id.myLayout, "setBackgroundResource", R.drawable.wd_dro);
                views.setTextColor(R.id.nameBTDevices, Color.argb(250, 240, 240, 240));
                views.setTextColor(R.id.isconnected, Color.argb(250, 240, 240, 240));
                views.setTextColor(R.id.textView1, Color.argb(250, 240, 240, 240));
            }
            else {
                views.setInt(R.id.myLayout, "setBackgroundResource", R.drawable.widget_small);
                views.setTextColor(R.id.nameBTDevices, Color.argb(250, 50, 50, 50));
                views.setTextColor(R.id.isconnected, Color.argb(250, 50, 50, 50));
                views.setTextColor(R.id.textView1, Color.argb(250, 50, 50, 50));
            }
            ComponentName widget = new ComponentName(context, InfoWidgetBat.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[]widgetids = manager.getAppWidgetIds(widget);
            // With no device list, only the theme is applied and pendingUpdate stays as it is.
            if (InfoWidget.devices!=null && InfoWidget.devices.length != 0) {
                if (InfoWidget.devices[InfoWidget.position] != null) batteryLevel = InfoWidget.devices[InfoWidget.position].batteryLevel;
                views.setTextViewText(R.id.nameBTDevices, InfoWidget.devices[InfoWidget.position].name);
                views.setTextViewText(R.id.isconnected, InfoWidget.devices[InfoWidget.position].status);
                // Zero draws the gauge with the same 110/-1 rule as the receiver; nonzero hides it
                // once and resets the counter.
                if (suppressRefresh==0) {
                    if (batteryLevel != 110 & batteryLevel != -1) {
                        views.setViewVisibility(R.id.batteryLayout, View.VISIBLE);
                        views.setViewVisibility(R.id.progresswheel1, View.GONE);
                        views.setTextViewText(R.id.textView1, batteryLevel + "%");
                        views.setProgressBar(R.id.progressBar2, 100, batteryLevel, false);
                    } else {
                        views.setViewVisibility(R.id.batteryLayout, View.VISIBLE);
                        views.setViewVisibility(R.id.progresswheel1, View.GONE);
                        views.setTextViewText(R.id.textView1, "??");
                        views.setProgressBar(R.id.progressBar2, 100, 0, false);
                    }
                }
                else{
                    suppressRefresh = 0;
                    views.setViewVisibility(R.id.batteryLayout, View.GONE);
                }
                pendingUpdate=false;
            }
            try{
                // Each id gets its own try so that one failing update does not stop the rest.
                for (int i : widgetids) {
                    try {
                        manager.updateAppWidget(i, views);
                    }catch(Exception ex){ex.printStackTrace();}
                }
            }catch(Exception ex2){}
            // Request code 0 with the same action means every call yields the same broadcast
            // PendingIntent. On Android 12 and later it is created immutable.
            Intent tapIntent = new Intent(context, InfoWidgetBat.class);
            tapIntent.setAction(ACTION_WIDGET_BATTERY);
            PendingIntent tapPending;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                tapPending = PendingIntent.getBroadcast(context, 0, tapIntent ,PendingIntent.FLAG_IMMUTABLE);
            } else
                tapPending = PendingIntent.getBroadcast(context, 0, tapIntent ,PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.batteryLayout, tapPending);
            // The second push is the one that carries the click handler, because the handler is
            // set only after the per-id loop.
            manager.updateAppWidget(widgetids, views);
        }catch(Exception exx){exx.printStackTrace();}
        System.gc();
        if (reconnectPending){
            reconnectPending=false;
        }
        System.gc();
    }

    /**
     * Writes to the selected device entry when one exists; otherwise falls back to the "levelBT"
     * preference, saved asynchronously through apply.
     */
    protected void saveLevel(Context context, int level) {
        if (InfoWidget.devices==null || InfoWidget.devices.length == 0) return;
        if (InfoWidget.devices[InfoWidget.position] != null) InfoWidget.devices[InfoWidget.position].batteryLevel = level;
        else{
            SharedPreferences preferences=PreferenceHelper.getPreferences(context);
            SharedPreferences.Editor editor=preferences.edit();
            editor.putInt("levelBT",level);
            editor.apply();
        }
    }

    /**
     * commit writes synchronously, so the flag is stored before the caller continues.
     */
    protected void saveStartWidget(Context context, boolean started) {
        SharedPreferences preferences=PreferenceHelper.getPreferences(context);
        SharedPreferences.Editor editor=preferences.edit();
        editor.putBoolean("startwidget",started);
        editor.commit();
    }

    @Override
    public void onDeleted(final Context context, int[] appWidgetIds) {
        try {
            if (batteryReceiver != null) {
                context.getApplicationContext().unregisterReceiver(batteryReceiver);
                batteryReceiver = null;
            }
        }
        catch (IllegalArgumentException e) {e.printStackTrace();}
        super.onDeleted(context, appWidgetIds);
    }
    /**
     * Uses the static registeredReceiver because the instance that registered it is gone; an
     * IllegalArgumentException from an already removed receiver is only logged.
     */
    @Override
    public void onDisabled(Context context) {
        try {
            if (registeredReceiver != null) {
                context.getApplicationContext().unregisterReceiver(registeredReceiver);
                registeredReceiver = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();}
        super.onDisabled(context);
    }

    /**
     * Any earlier registration is removed first, so only one receiver stays on the application
     * context. On Android 13 and later it is registered as exported.
     */
    @Override
    public void onEnabled(final Context context) {
        super.onEnabled(context);
        try{
            if (registeredReceiver!=null) {
                context.getApplicationContext().unregisterReceiver(registeredReceiver);
                registeredReceiver = null;
            }
        }catch (Exception ignore){}
        try {
            IntentFilter filter = new IntentFilter("mag.com.battery.level");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.getApplicationContext().registerReceiver(batteryReceiver, filter, Context.RECEIVER_EXPORTED);
            else context.getApplicationContext().registerReceiver(batteryReceiver, filter);
            registeredReceiver = batteryReceiver;
        }
        catch (IllegalArgumentException e) {e.printStackTrace();}
    }

    /**
     * Tap sequence: redraw, re-register the receiver, reset the flags, stop the service, restart
     * it after a delay, and redraw again.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (ACTION_WIDGET_BATTERY.equals(intent.getAction())) {
            updateWidgets(context);
            try{
                if (registeredReceiver!=null) {
                    context.getApplicationContext().unregisterReceiver(registeredReceiver);
                    registeredReceiver = null;
                }
            }catch (Exception ignore){}
            IntentFilter filter = new IntentFilter("mag.com.battery.level");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                context.getApplicationContext().registerReceiver(batteryReceiver, filter, Context.RECEIVER_EXPORTED);
            else context.getApplicationContext().registerReceiver(batteryReceiver, filter);
            registeredReceiver = batteryReceiver;

            // Makes the next incoming level message raise reconnectPending.
            batteryServiceActive = false;
            saveStartWidget(context, true);
            MainActivity.checkingBattery = false;
            if (InfoWidget.devices!=null && InfoWidget.devices.length != 0 && InfoWidget.devices[InfoWidget.position] != null)
                batteryLevel = InfoWidget.devices[InfoWidget.position].batteryLevel;
            // The first redraw ran with suppressRefresh at 0. With it now at 120, the final
            // updateWidgets hides the battery layout and resets the field to 0.
            suppressRefresh=120;

            try {
                // The service is stopped here and restarted 500 ms later with "device.new" set to
                // true, so the battery read starts from scratch.
                context.stopService(new Intent(context, BatteryBTService.class));
            } catch(Exception ignored){}
            try {
                // If the device list is null or empty, or there is no adapter, this throws, the
                // exception is swallowed and no restart is scheduled.
                final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(InfoWidget.devices[InfoWidget.position].address);
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Intent serviceIntent;
                        // From Android 8 the service is started as a foreground service through
                        // ContextCompat; earlier versions use a plain startService with the same
                        // extras.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ComponentName cn = new ComponentName(context.getPackageName(),
                                    BatteryBTService.class.getName());
                            serviceIntent = new Intent().setComponent(cn);
                            serviceIntent.putExtra("device.extra", device);
                            serviceIntent.putExtra("device.new", true);
                            androidx.core.content.ContextCompat.startForegroundService(context, serviceIntent);
                        } else {
                            context.startService(new Intent(context, BatteryBTService.class).putExtra("device.extra", device).putExtra("device.new", true));
                        }
                    }
                }, 500);
            } catch (Exception e) {}
            updateWidgets(context);
        }
        // Passes standard widget broadcasts on to the base class, which dispatches them to
        // onUpdate, onEnabled, onDeleted and onDisabled.
        super.onReceive(context,intent);
        System.gc();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Loads the selected device's level before the redraw, so the gauge matches the device
        // list.
        if (InfoWidget.devices!=null && InfoWidget.devices.length != 0 && InfoWidget.devices[InfoWidget.position] != null)
            batteryLevel = InfoWidget.devices[InfoWidget.position].batteryLevel;
        updateWidgets(context);
    }
}
