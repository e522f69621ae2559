/*
 * Draws the small battery widget, which shows the selected InfoWidget device's battery percentage
 * and bar in the "mywtheme" theme. The receiver registered in onEnabled listens to
 * "mag.com.battery.level": level messages store the reading on the sending device and redraw, and
 * progress messages show a wheel. Every broadcast this provider receives restarts Bluetooth
 * discovery, and the "ActionReceiversmSetting" tap opens MainActivity. The static updateWidgets is
 * also called from InfoWidgetBat.
 */
package mag.com.bluetoothwidget.free;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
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
import android.widget.Toast;

import preferences.PreferenceHelper;
import app.fragments.ToastMessage;

public class InfoWidgetBatsmall extends AppWidgetProvider {
    /**
     * Set by loadDeviceInfo to the selected device's address, or to a fixed address when the
     * device has none.
     */
    protected static String deviceAddress;
    protected static int batteryLevel=0;
    /**
     * A nonzero value makes the next updateWidgets skip the gauge text once and reset to 0.
     */
    protected static int suppressRefresh = 0;


    // Battery Receiver
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        // Battery receiver
        @Override
        public void onReceive(Context context, Intent intent) {
            // Guard needed because the name lookup indexes devices[position].
            if (InfoWidget.devices==null || InfoWidget.devices.length==0) return;
            RemoteViews views = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_layout_bat_small);
            views.setTextViewText(R.id.nameBTDevices, InfoWidget.devices[InfoWidget.position].name);
            int btMessage = intent.getIntExtra("btMessage", 0);
            // 7576 carries the battery level, 7577 the read progress
            if (btMessage == 0x1D98) {

                // Unlike the large widget, the intent's "level" extra wins here. It is written
                // back into the sender's device (posic_dev).
                batteryLevel=intent.getIntExtra("level", 0);
                // The index defaults to the selected position, and a negative index skips the
                // write-back. For example, level 64 with posic_dev 2 sets devices[2].batteryLevel
                // to 64.
                int deviceIndex = intent.getIntExtra("posic_dev", InfoWidget.position);
                if (deviceIndex >= 0 && InfoWidget.devices[deviceIndex] != null) InfoWidget.devices[deviceIndex].batteryLevel = batteryLevel;
                try{
                    if (batteryLevel != 110 & batteryLevel != -1) {
                        //Show battery widget
                        views.setViewVisibility(R.id.batteryLayout, View.VISIBLE);
                        views.setViewVisibility(R.id.progresswheel1, View.GONE);
                        views.setTextViewText(R.id.textView1, batteryLevel + "%");
                        views.setProgressBar(R.id.progressBarSmall, 100, batteryLevel, false);
                    }else {
                        views.setViewVisibility(R.id.batteryLayout, View.VISIBLE);
                        views.setViewVisibility(R.id.progresswheel1, View.GONE);
                        views.setTextViewText(R.id.textView1, "??");
                        views.setProgressBar(R.id.progressBarSmall, 100, 0, false);
                    }
                }catch(Exception ignore){}
                // This direct push is followed by updateWidgets, which reloads the selected
                // device's level. If posic_dev pointed at another device, the final display shows
                // the selected device's level.
                AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, InfoWidgetBatsmall.class), views);
                saveStartWidget(context,false);
                updateWidgets(context.getApplicationContext());
            } else if (btMessage == 0x1D99) {
                progress = intent.getIntExtra("progress", 0);
                try{
                    // Only -1 counts as a failed read here; 110 falls through to the wheel branch.
                    if (progress == -1) {
                        views.setViewVisibility(R.id.batteryLayout, View.VISIBLE);
                        views.setViewVisibility(R.id.progresswheel1, View.GONE);
                        views.setTextViewText(R.id.textView1, "??");
                        views.setProgressBar(R.id.progressBarSmall, 100, 0, false);
                        saveStartWidget(context,false);
                        updateWidgets(context.getApplicationContext());
                    } else {
                        views.setViewVisibility(R.id.batteryLayout, View.GONE);
                        views.setViewVisibility(R.id.progresswheel1, View.VISIBLE);
                        views.setTextViewText(R.id.textView1, "??");
                        views.setProgressBar(R.id.progresswheel1, 100, progress, false);
                        views.setProgressBar(R.id.progressBarSmall, 100, 0, false);
                    }
                }catch(Exception ignore){}
                ComponentName widget = new ComponentName(context, InfoWidgetBatsmall.class);
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                manager.updateAppWidget(widget,views);
            }
        }
    };
    protected int progress;

    /**
     * Leaves batteryLevel and deviceAddress unchanged when there is no device list or the selected
     * entry is null.
     */
    private static void loadDeviceInfo() {
        if (InfoWidget.devices != null && InfoWidget.devices.length != 0) {
            if (InfoWidget.devices[InfoWidget.position] != null) {
                batteryLevel = InfoWidget.devices[InfoWidget.position].batteryLevel;
                if (InfoWidget.devices[InfoWidget.position].address == null)
                    deviceAddress = "00:11:22:33:44:55";
                else deviceAddress = InfoWidget.devices[InfoWidget.position].address;
            }
        }
    }

    /**
     * Reloads the device info, themes the layout, draws the gauge, pushes it to each id, then
     * pushes again with the tap handler attached. All exceptions are swallowed.
     */
    public static void updateWidgets(Context context) {
        try{
            loadDeviceInfo();
            ComponentName widget = new ComponentName(context, InfoWidgetBatsmall.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[]widgetids = manager.getAppWidgetIds(widget);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_bat_small);
            SharedPreferences preferences = PreferenceHelper.getPreferences(context);
            int widgetTheme = preferences.getInt("mywtheme",0);
            // Theme 1 uses light text on wd_dro; any other value uses dark text on widget_small2.
            if(widgetTheme==1){
                views.setInt(R.id.myLayoutSmall, "setBackgroundResource", R.drawable.wd_dro);
                views.setTextColor(R.id.textView1, Color.argb(250, 240, 240, 240));
            }
            else {
                views.setInt(R.id.myLayoutSmall, "setBackgroundResource", R.drawable.widget_small2);
                views.setTextColor(R.id.textView1, Color.argb(250, 50, 50, 50));
            }

            if (suppressRefresh==0) {
                // 110 or -1 show "??" with an empty bar; e.g. 58 shows "58%" with the bar at 58 of
                // 100.
                if (batteryLevel != 110 & batteryLevel != -1) {
                    views.setTextViewText(R.id.textView1, batteryLevel + "%");
                    views.setProgressBar(R.id.progressBarSmall, 100, batteryLevel, false);
                } else {
                    views.setTextViewText(R.id.textView1, "??");
                    views.setProgressBar(R.id.progressBarSmall, 100, 0, false);
                }
            }
            else{
                suppressRefresh = 0;
            }
            try{
                // Each id has its own try, so one failing update does not stop the others.
                for (int i : widgetids) {
                    try {
                        manager.updateAppWidget(i, views);
                    }catch(Exception ignore){}
                }
            }catch(Exception ignore){}
            // The tap broadcasts "ActionReceiversmSetting" back to this provider, which opens
            // MainActivity. Request code 0 means repeated calls return the same PendingIntent.
            Intent tapIntent = new Intent(context, InfoWidgetBatsmall.class);
            tapIntent.setAction("ActionReceiversmSetting");
            PendingIntent tapPending;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                tapPending = PendingIntent.getBroadcast(context, 0, tapIntent ,PendingIntent.FLAG_MUTABLE);
            } else
                tapPending = PendingIntent.getBroadcast(context, 0, tapIntent ,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.myLayoutSmall, tapPending);
            // The final push carries the click handler set just above.
            manager.updateAppWidget(widgetids, views);
        }catch(Exception ignore){}
    }

    /**
     * commit stores the flag synchronously before returning.
     */
    protected void saveStartWidget(Context context, boolean started) {
        SharedPreferences preferences=PreferenceHelper.getPreferences(context);
        SharedPreferences.Editor editor=preferences.edit();
        editor.putBoolean("startwidget",started);
        editor.commit();
    }

    /**
     * An IllegalArgumentException, thrown when this receiver is not registered on the application
     * context, is ignored.
     */
    @Override
    public void onDeleted(final Context context, int[] appWidgetIds) {
        try {
            if (batteryReceiver != null) {
                context.getApplicationContext().unregisterReceiver(batteryReceiver);
                batteryReceiver = null;
            }
        }
        catch (IllegalArgumentException ignored) { }
        super.onDeleted(context, appWidgetIds);
    }
    @Override
    public void onDisabled(Context context) {
        try {
            if (batteryReceiver != null) {
                context.getApplicationContext().unregisterReceiver(batteryReceiver);
                batteryReceiver = null;
            }
        } catch (IllegalArgumentException ignored) { }
        super.onDisabled(context);
    }

    /**
     * Removes a possible earlier registration before registering for "mag.com.battery.level"; on
     * Android 13 and later the registration is exported.
     */
    @Override
    public void onEnabled(final Context context) {
        super.onEnabled(context);
        try{
            if (batteryReceiver!=null) {
                context.getApplicationContext().unregisterReceiver(batteryReceiver);
                batteryReceiver = null;
            }
        }
        catch (IllegalArgumentException ignored) { }
        try {
            IntentFilter filter = new IntentFilter("mag.com.battery.level");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                context.getApplicationContext().registerReceiver(batteryReceiver, filter, Context.RECEIVER_EXPORTED);
            else context.getApplicationContext().registerReceiver(batteryReceiver, filter);
        }
        catch (IllegalArgumentException ignored) { }
    }


    /**
     * Discovery is cancelled and restarted for every broadcast, including widget updates; if that
     * fails, for example with no adapter, a short toast with R.string.select is shown.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            BluetoothAdapter.getDefaultAdapter().startDiscovery();
        } catch (Exception e) {
            new ToastMessage(context, context.getString(R.string.select), Toast.LENGTH_SHORT).show();
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver context is not an activity; the
        // "keystart" extra passes 0 to MainActivity.
        if ("ActionReceiversmSetting".equals(intent.getAction())) {
            Intent mainIntent = new Intent();
            mainIntent.setClass(context, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.putExtra("keystart", 0);
            context.startActivity(mainIntent);
            updateWidgets(context);
        }
        super.onReceive(context,intent);
    }

    /**
     * Loads the selected device's level before the redraw.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        loadDeviceInfo();
        updateWidgets(context);
    }
}
