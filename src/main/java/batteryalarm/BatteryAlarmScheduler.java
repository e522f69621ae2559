package batteryalarm;

import android.preference.PreferenceManager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import mag.com.bluetoothwidget.free.alarm.TimerWorker;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

public class BatteryAlarmScheduler {

    Context context;
    /**
     * Static, so it holds the id of the latest built request across all instances; null until a
     * request is first built.
     */
    public  static UUID workId;

    public  BatteryAlarmScheduler(Context context)
    {
        this.context = context;
    }



    public static void cancelBatteryWork(Context context){
        try {
            // Any failure while cancelling is ignored. Cancels by the worker's class-name tag, which
            // every TimerWorker request carries, so work enqueued before a process restart (when
            // workId is null again) or by TimerWorker itself is cancelled too.
            WorkManager.getInstance().cancelAllWorkByTag(TimerWorker.class.getName());
        }
        catch(Exception ex){}
    }
    // The worker always starts after 10 seconds; duration is not used.
    private void scheduleBatteryWork(Context context, int duration){
        try {
            WorkRequest batteryWorkRequest =
                    new OneTimeWorkRequest.Builder(TimerWorker.class)
                            .setInitialDelay(10, TimeUnit.SECONDS)
                            .build();

            // Replaces any work a previous start left, so only one chain runs.
            cancelBatteryWork(context);
            workId = batteryWorkRequest.getId();
            WorkManager.getInstance().enqueue(batteryWorkRequest);
        }
        catch (Exception ex1)
        {
        }
    }

    private int getBatteryTimeUp(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt("batt_time_up", 0);
    }





    public void startBatteryMonitoring(){

        // Stored choice, read with a default of 0, so a missing preference cancels pending work
        // and schedules nothing.
        int savedInt = getBatteryTimeUp(context);
        int timelimit = 65000;
        boolean timerOff = false;
        // Seconds per choice: 1→180, 2→300, 3→600, 4→1200, 5→1800. Any other nonzero value keeps
        // 65000 and still schedules work.
        switch (savedInt)
        {
            case 0:
                cancelBatteryWork(context);
                timerOff = true;
                break;
            case 1:
                timelimit = 3*60;
                break;
            case 2:
                timelimit = 5*60;
                break;
            case 3:
                timelimit = 10*60;
                break;
            case 4:
                timelimit = 20*60;
                break;
            case 5:
                timelimit = 30*60;
                break;
        }
        if (timerOff)
            return;
        scheduleBatteryWork(context, timelimit);
    }
}
