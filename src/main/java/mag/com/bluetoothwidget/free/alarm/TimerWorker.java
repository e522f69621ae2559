/*
 * Keeps a battery widget refresh and a battery service tied to the Bluetooth device selected in
 * InfoWidget. doWork loads the selected device's connection flags and the "batt_time_up" interval.
 * When both allow it, doWork broadcasts a refresh to InfoWidgetBat and enqueues another one-time
 * run of itself after that interval, forming a chain. startBatteryService and stopBatteryService
 * share the static device address with doWork, so whichever ran last decides which device they
 * use.
 */
package mag.com.bluetoothwidget.free.alarm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import batteryalarm.BatteryAlarmScheduler;
import mag.com.bluetoothwidget.free.InfoWidget;
import mag.com.bluetoothwidget.free.InfoWidgetBat;
import mag.com.bluetoothwidget.free.batt.service.BatteryBTService;

import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.OneTimeWorkRequest;
import preferences.PreferenceHelper;
import speech.SpeechTask;

@SuppressLint("MissingPermission")
public class TimerWorker extends Worker {
    /**
     * Static, so the value from the previous run is visible at the start of the next doWork.
     */
    public static boolean headsetConnected;
    private static boolean phoneConnected;
    /**
     * stopService matches the service by component, so the extras passed there don't change which
     * service stops.
     */
    private static String deviceAddress;
    /**
     * A value of 0 ends the chain. Values 1 to 5 pick the delay in doWork.
     */
    int batteryTimeUp = 0;

    public TimerWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    private void loadSettings(Context context) {
        SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        batteryTimeUp = prefs.getInt("batt_time_up", 0);
        // Without in-memory devices, the keys are suffixed with the stored position. For example,
        // position 2 reads "adress2", "connectPhone2" and "connectHeadset2".
        if (InfoWidget.devices == null) {
            InfoWidget.position = prefs.getInt("widget_posic", 0);
            deviceAddress = prefs.getString("adress" + InfoWidget.position, null);
            phoneConnected = prefs.getBoolean("connectPhone" + InfoWidget.position, false);
			headsetConnected = prefs.getBoolean("connectHeadset"+InfoWidget.position,false);
        } else {
            deviceAddress = InfoWidget.devices[InfoWidget.position].address;
            phoneConnected = InfoWidget.devices[InfoWidget.position].connectPhone;
			headsetConnected= InfoWidget.devices[InfoWidget.position].connectHeadset;

		}

    }
	public static void startBatteryService(Context context) {
		if (InfoWidget.devices == null) {
			SharedPreferences prefs = PreferenceHelper.getPreferences(context);
			InfoWidget.position = prefs.getInt("widget_posic", 0);
			deviceAddress = prefs.getString("adress" + InfoWidget.position, null);
		} else {
			deviceAddress = InfoWidget.devices[InfoWidget.position].address;
		}
		// Any running instance is stopped first, so the restart delivers the device again with
		// "device.new" set.
		stopBatteryService(context);
		if (deviceAddress != null) {
			try {
				BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
				Intent startIntent = new Intent();
				// From Android 8 a service started from the background must be started as a
				// foreground service.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					ComponentName name = new ComponentName(context.getPackageName(), BatteryBTService.class.getName());
					startIntent.putExtra("device.extra", device).putExtra("device.new", true);
					context.startForegroundService(startIntent.setComponent(name));
				} else
					context.startService(new Intent(context, BatteryBTService.class).putExtra("device.extra", device).putExtra("device.new", true));
				SpeechTask.serviceStarted = true;
			}catch (Exception e){}
		}
	}
	public static void stopBatteryService(Context context) {
		// A null or empty address means no device, so there is nothing to stop.
		if(deviceAddress != null && !(deviceAddress.equals(""))) {
			try {
				// Check if a battery service already exists, and stop it.
				BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
				context.stopService(new Intent(context, BatteryBTService.class).putExtra("device.extra", device).putExtra("device.new", true));
			} catch (Exception e) {}
		}

	}
    public void refreshProfileStates(Context context ) {
		// The returned states are discarded; only the queries are made.
		BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.A2DP);
		BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET);
	}
	
    @Override
    public Result doWork() {
		// Uses the flags left by the previous run, before loadSettings overwrites them.
		if(!(headsetConnected|phoneConnected)) refreshProfileStates(getApplicationContext());
        loadSettings(getApplicationContext());
        // For example, interval 3 with only the phone connected refreshes the widget and
        // reschedules. Interval 0, or no connection, ends the chain.
        if ((batteryTimeUp > 0) & ((headsetConnected |
				phoneConnected))) {
            // Values outside 1 to 5 fall back to 1200 s. For example, 6 gives 20 minutes.
            int delay = 1200;

            try {
                Intent intent = new Intent(getApplicationContext(), InfoWidgetBat.class);
                intent.setAction("mag.com.bluetoothwidget.free.InfoWidget.ACTION_WIDGET_BATTERY");
                getApplicationContext().sendBroadcast(intent);
            }catch (Exception e){}
            // For example, case 3 gives 600 s, so the next run comes about ten minutes later.
            switch (batteryTimeUp) {
                case 1:
                    delay = 180;
                    break;
                case 2:
                    delay = 300;
                    break;
                case 3:
                    delay = 600;
                    break;
                case 4:
                    delay = 1200;
                    break;
                case 5:
                    delay = 1800;
                    break;
            }
            // Each run enqueues its successor instead of using periodic work. The newest request
            // id is kept in BatteryAlarmScheduler.workId.
            WorkRequest periodicWork = new OneTimeWorkRequest.Builder(TimerWorker.class)
                    .setInitialDelay(delay, TimeUnit.SECONDS)
                    .build();
            BatteryAlarmScheduler.workId = periodicWork.getId();
            WorkManager.getInstance().enqueue(periodicWork);
        }
        // Reports success even when no next run was scheduled.
        return Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }
}
