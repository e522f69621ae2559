/*
 * Checks whether the music service is alive and then reschedules itself as a WorkManager job. Each
 * run loads a stored request id, registers a local receiver for PONG replies and broadcasts PING.
 * One second later, on the main looper, it restarts the BluetoothMusic service if no reply
 * carrying 1 arrived. It then cancels the stored request, enqueues a new one-time request delayed
 * by MainActivity.timerDelaySeconds, and saves that request's id under "timuuid" for the next run.
 * The static pongReceived and appContext fields are shared by the worker, the receiver and the
 * delayed runnable.
 */
package mag.com.bluetoothwidget.free.alarm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import mag.com.bluetoothwidget.free.App;
import mag.com.bluetoothwidget.free.BluetoothMusic;
import mag.com.bluetoothwidget.free.MainActivity;

public class TimerServiceWorker extends Worker {

    /**
     * Cleared just before each ping and set true only by a PONG whose pong.message is 1; the
     * delayed runnable reads it to decide on a restart.
     */
    public static boolean pongReceived;
    public static Context appContext;
    private UUID timerUuid;

    public TimerServiceWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        appContext = context;
    }

    // Collects the replies to the PING broadcast sent from doWork()
    protected BroadcastReceiver pongReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("mag.com.bluetoothwidget.free.PONG")) {
                if (intent.getIntExtra("pong.message", 0) == 1) {
                    App.firstPongReceived = true;
                    pongReceived = true;
                }
                // Replies carrying 2 or 3 only set flags on App and do not stop the restart.
                if (intent.getIntExtra("pong.message", 0) == 2) {
                    App.secondPongReceived = true;
                }
                if (intent.getIntExtra("pong.message", 0) == 3) {
                    App.thirdPongReceived = true;
                }
            } else {
                pongReceived = false;
            }
        }
    };

    int battTimeUp = 0;

    private void loadPreferences(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        battTimeUp = preferences.getInt("batt_time_up", 0);
        // This is the id the previous doWork run saved under "timuuid", so the cancel further down
        // targets that request.
        timerUuid = UUID.fromString(preferences.getString("timuuid", ""));
    }

    public void startBluetoothService(Context context) {
        // The service is stopped first, so a start always yields a fresh instance rather than
        // reusing a running one.
        stopBluetoothService(getApplicationContext());
        try {
            Intent serviceIntent = new Intent();
            // From Android O on, a service started from the background must go through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent.setComponent(new ComponentName(getApplicationContext().getPackageName(), BluetoothMusic.class.getName())));
            } else {
                getApplicationContext().startService(new Intent(getApplicationContext(), BluetoothMusic.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopBluetoothService(Context context) {
        // Failures are printed and swallowed, so a failed stop never aborts startBluetoothService
        // or doWork.
        try {
            Intent serviceIntent = new Intent(context, BluetoothMusic.class);
            context.stopService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Result doWork() {

        appContext = getApplicationContext();
        Context context = getApplicationContext();

        loadPreferences(context);

        Log.e("tyuio", "doWork()");

        // The receiver is registered before the ping is sent, so a reply delivered straight away
        // is not lost.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                pongReceiver, new IntentFilter("mag.com.bluetoothwidget.free.PONG"));
        // Resetting here keeps a reply from an earlier run from counting for this one.
        pongReceived = false;
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("mag.com.bluetoothwidget.free.PING"));

        Looper looper = Looper.getMainLooper();

        // Restart the music service if nothing answered the ping within a second
        new Handler(looper).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper 1000 ms after the ping, usually after doWork has already
                // returned success. The reply window is over, so this run's receiver goes.
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(pongReceiver);
                if (!pongReceived) {
                    startBluetoothService(appContext);
                }
            }
        }, 1000);

        try {
            // If the cancel throws, the error is printed and the next run is still scheduled.
            WorkManager.getInstance().cancelWorkById(timerUuid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Schedule the next run of this worker and remember its id
        final WorkRequest nextRun = new OneTimeWorkRequest.Builder(
                TimerServiceWorker.class)
                .setInitialDelay(MainActivity.timerDelaySeconds, TimeUnit.SECONDS)
                .build();

        WorkManager.getInstance().enqueue(nextRun);

        // The id is written with apply(), which saves in the background, so the next run reads the
        // request enqueued here.
        String uuid = nextRun.getId().toString();
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        prefEditor.putString("timuuid", uuid);
        prefEditor.apply();

        // Success is returned at once; the ping check finishes later on the main thread.
        return Result.success();
    }

    /**
     * Only delegates, so a stopped run leaves the receiver and the delayed check in place.
     */
    @Override
    public void onStopped() {
        super.onStopped();
    }
}
